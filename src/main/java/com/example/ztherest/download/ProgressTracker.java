/*
 * Holds static references to a progress bar, its container and a count label, all set by init. It
 * updates them from any thread by posting work to the given Handler. init must run before any
 * posting method, because handler is used without a null check. DownloadService and FileFetcher
 * drive the maximum, the progress, the current and total counts, and whether the container is
 * shown.
 */
package com.example.ztherest.download;

import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProgressTracker{
	private static Handler handler;
	private static ProgressBar progressBar;
	private static LinearLayout container;
	private static TextView countText;
	private static int current = 0;
	private static int total = 0;
	
	public static void init(Handler handler, LinearLayout layout,TextView textView, ProgressBar bar){
		ProgressTracker.handler = handler;
		ProgressTracker.container = layout;
		ProgressTracker.countText = textView;
		ProgressTracker.progressBar = bar;
	}
	
	/**
	 * Posted, so the new maximum takes effect only when the handler runs it.
	 */
	public static void setMax(final int max){
		handler.post(new Runnable() {
					@Override
					public void run() {
						if(progressBar != null)
							progressBar.setMax(max);
					}
				});
	}
	
	public static void addMax(final int amount){
		handler.post(new Runnable() {
					@Override
					public void run() {
						if(progressBar != null)
							progressBar.setMax(progressBar.getMax()+amount);
					}
				});
	}
	
	public static int getMax(){
		// Reads the bar directly, so a value posted by setMax shows here only after the handler
		// has run it.
		return progressBar != null?progressBar.getMax():0;
	}
	
	public static void addProgress(final int progress){
		handler.post(new Runnable() {
					@Override
					public void run() {
						if(progressBar != null){
							// The addition happens on the handler thread, so posts from the worker
							// accumulate in order.
							progressBar.setProgress(progressBar.getProgress()+progress);
							Log.d("DOWNLOAD","CURRENT VAL IS "+progress);
							Log.d("DOWNLOAD","CURRENT PROGRESS IS "+getProgress());
						}
					}
				});
	}
	
	public static int getProgress(){
		return progressBar != null?progressBar.getProgress():0;
	}
	
	public static void showContainer(){
		handler.post(new Runnable() {
					@Override
					public void run() {
						// Expects the container to sit in a RelativeLayout. It is shown by giving
						// it full width and wrap-content height.
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
						params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
						params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
						container.setLayoutParams(params);
					}
				});
	}
	
	public static void hideContainer(){
		handler.post(new Runnable() {
					@Override
					public void run() {
						if(container != null){
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
							// Zero size hides the container while it stays in the layout.
							params.width = 0;
							params.height = 0;
							container.setLayoutParams(params);
						}
					}
				});
	}
	
	public static void setCurrent(int current){
		// Only stored here. The label changes on the next updateText.
		ProgressTracker.current = current;
	}
	
	public static void setTotal(int total){
		ProgressTracker.total = total;
	}
	
	public static void updateText(){
		handler.post(new Runnable() {
					@Override
					public void run() {
						// current and total are read when the posted task runs, not when
						// updateText was called.
						if(countText != null)
							countText.setText(current+" of "+total);
					}
				});
	}
	
	public static void resetProgress(int progress, int max){
		// Unlike the other setters, this sets the bar on the calling thread. DownloadService calls
		// it from onStartCommand, which runs on the main thread.
		if(progressBar != null){
			progressBar.setMax(max);
			progressBar.setProgress(progress);
		}
	}
}

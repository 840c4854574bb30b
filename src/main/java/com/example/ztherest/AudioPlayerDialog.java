/*
 * Shows a full-screen audio player as a DialogFragment whose playback state lives in MediaHolder's
 * static fields. onCreateView binds the views and publishes them into MediaHolder. It restores the
 * shuffle and repeat toggles from PrefsHelper, then starts, continues or shows paused the current
 * song through MediaHolder.playSong, depending on whether the shared player exists and is playing.
 * Button handlers move MediaHolder.currentIndex through MediaHolder.songList, save toggle states,
 * and add the elapsed play time of free songs to Subscription.streamTimeCounter. Back, cancel and
 * dismissAllowingStateLoss all release the shared player, but only when it is not playing.
 */
package com.example.ztherest;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.app.zimare.R;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;
import com.example.ztherest.util.LikeManager;
import com.example.ztherest.util.PlaylistShuffler;

import java.util.ArrayList;

public class AudioPlayerDialog extends DialogFragment{

	 private TextView songTitleText, artistAlbumText,durationText,timeNowText,nowPlayingText;
	 private MediaPlayer mediaPlayer;
	 private Activity hostActivity;
	 private SeekBar seekBar,volumeSeekBar;
	 private ImageButton btnNext,btnPrev,likeButton,optionsButton,backButton;
	 private ImageView albumArt;
	 private ToggleButton playToggle,shuffleButton,repeatButton;
	 private int maxProgress = 100; 
	 private float seekRatio = 0;
     private boolean isPaused;
	 private int counter = 0;
	 private boolean autoPlay = false;
	 private boolean seeking = false,stopped = false;
	 private int lastIndex = 0;
	 private long lastSeekPosition = 0, trackDuration  = 0;
	 private RelativeLayout playerLayout;
	 private LikeManager likeManager;
	 /**
	  * Static, so one like state is shared by every instance; onLikeClicked flips it and uses the
	  * old value to choose between unlike and like.
	  */
	 public static boolean liked = false;
	 
	 

	private boolean visible = true;

	 
	 
	 /**
	  * The system re-creates fragments through a public no-argument constructor, so this one has
	  * to stay even though it leaves hostActivity null.
	  */
	 public AudioPlayerDialog(){
	 
	 }
	 
	 public AudioPlayerDialog(Activity host){
		 this.hostActivity = host;
	 }
	 
	 /**
	  * Releases a paused or stopped shared player before the dialog goes away; a player that is
	  * still playing keeps running.
	  */
	 @Override
	 public void dismissAllowingStateLoss(){
		 
		 releaseIfPaused();
		
		super.dismissAllowingStateLoss();
	 }
	 
	 /**
	  * Cancelling the dialog goes through the same release check as an explicit dismiss.
	  */
	 @Override
	    public void onCancel(DialogInterface dialog) {
	         
		 releaseIfPaused();
		 
	        super.onCancel(dialog);
	    }
	 
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // setStyle has to run before the dialog is created, which is why it is called in
	        // onCreate rather than later.
	        setStyle(STYLE_NORMAL, R.style.CustomDialog);
	    }
	 
	 @Override
	    public void onStart() {
	        
		 	
		 super.onStart();

	        // The window size can only be set once the dialog exists, so this runs after
	        // super.onStart().
	        Dialog d = getDialog();
	        if (d != null) {
	            // MATCH_PARENT on both axes makes the dialog window fill the screen instead of
	            // wrapping its content.
	            int width =ViewGroup.LayoutParams.MATCH_PARENT;
	            int height =ViewGroup.LayoutParams.MATCH_PARENT;
	            d.getWindow().setLayout(width, height);         
	        }
	    }
	 
	 @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	    public View onCreateView(
	            LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	          View v = inflater.inflate(R.layout.activity_audio, null);

	          
	          // Every PrefsHelper getter dereferences its static prefs, so it is initialized here
	          // before the shuffle and repeat preferences are read.
	          if(!PrefsHelper.initialized){
		            PrefsHelper.init(this.getActivity());
		    }
	        
	        optionsButton = (ImageButton)v.findViewById(R.id.imgbtnoptions);
	        
	        albumArt = (ImageView)v.findViewById(R.id.imgalbumart);
	        timeNowText = (TextView)v.findViewById(R.id.txttimenow);
	        durationText = (TextView)v.findViewById(R.id.txtfileduration);
	        songTitleText = (TextView)v.findViewById(R.id.txtsongtitle);
	        nowPlayingText = (TextView)v.findViewById(R.id.txtnowplaying);
	        artistAlbumText = (TextView)v.findViewById(R.id.txtartistalbumname);
	        seekBar = (SeekBar)v.findViewById(R.id.seekplayy);
	        volumeSeekBar = (SeekBar)v.findViewById(R.id.seeksound);
	        likeButton = (ImageButton)v.findViewById(R.id.btnlike);
	        playerLayout = (RelativeLayout)v.findViewById(R.id.mainPlayerlayout);
	        backButton = (ImageButton)v.findViewById(R.id.imgback);
	        repeatButton = (ToggleButton)v.findViewById(R.id.btnrepeatt);
	        btnNext = (ImageButton)v.findViewById(R.id.btnnext);
	        btnPrev = (ImageButton)v.findViewById(R.id.btnprev);
	        playToggle = (ToggleButton)v.findViewById(R.id.ToggleButton01);
	        shuffleButton = (ToggleButton)v.findViewById(R.id.btnshufflee);
	        
	        	//initializing globals
	            MediaHolder.playerActivity = this.getActivity();
	            // These static references are set before the playSong calls below, so MediaHolder
	            // sees this dialog's views when it starts or resumes playback.
	            MediaHolder.playerControls = this;
	        	MediaHolder.playerArtView = albumArt;
	        	MediaHolder.subtitleView = artistAlbumText;
	            MediaHolder.titleView = songTitleText;	
	            MediaHolder.durationView = durationText;
	            MediaHolder.elapsedView = timeNowText;
	            MediaHolder.progressBar = seekBar;
	            MediaHolder.playButton = playToggle;
	            MediaHolder.playerArtView= albumArt;
	            MediaHolder.positionView = nowPlayingText;
	            MediaHolder.optionsButton = optionsButton;
	            MediaHolder.likeButton = likeButton;
	            // A Handler built with no arguments binds to the current thread's looper, here the
	            // main thread running onCreateView.
	            MediaHolder.uiHandler = new Handler();
	            MediaHolder.loopToggle= repeatButton;
	            
	            //shuffle player toggle
	           	if(PrefsHelper.getBoolean("audio_shuffle")){
	           		shuffleButton.setChecked(true);
	           		// The current index is handed to shuffleWithFirst and then reset to 0, so
	           		// after reshuffling the player's position refers to the head of the new list.
	           		MediaHolder.songList = PlaylistShuffler.shuffleWithFirst(MediaHolder.songList, MediaHolder.currentIndex);
	           		MediaHolder.currentIndex = 0;
	           	
	           	}
	         	else{ 		
	           			shuffleButton.setChecked(false);
	           			// Writes false back even when the key was already false or absent, since
	           			// getBoolean returns false for a missing key.
	           			PrefsHelper.putBoolean("audio_shuffle", false);
	           			
	           			// A pending listReplaced flag is consumed here; when it is not set and
	           			// songList exists, the list is kept as it is.
	           			if(MediaHolder.listReplaced){
	           				
	           				MediaHolder.listReplaced = false;
	           				Log.d("ARR COUNTS",MediaHolder.songList.size()+"");
	           				
	           			}else if(MediaHolder.songList!=null){
	           				
	           				Log.d("SHUFFLE OFFF","SHUFFLE OFFF");
	           			
	           			}else if(MediaHolder.playlist != null && MediaHolder.songList != null){
	           				Log.d("ADDING HEE","SHERR");
	           				Log.d("ADDING HEE4",MediaHolder.playlist.size()+"");
	           				MediaHolder.songList.addAll(MediaHolder.playlist);
		           				
		           				Log.d("INDEX HEE",MediaHolder.songList.size()+"");
		           				
	           				
	           			}
	           			
			      }
	           	
	           
	           	//loop
	           	if(PrefsHelper.getBoolean("audio_repeat")){
	           		// Only the toggle's checked state is restored; playNext and playPrevious read
	           		// the toggle itself to decide whether to wrap around.
	           		repeatButton.setChecked(true);
	       		}
	           	else{
	           			repeatButton.setChecked(false);
	      		}
	           	

	            
	        	/*
	        	 * Handle audio playback 
	        	 */
	        	if(MediaHolder.player == null){
	        		Log.d("OPTION","1");
			    	// With no shared player, a new one is created and stored in MediaHolder before
			    	// playSong runs, and the song is played with MODE_START.
			    	mediaPlayer = new MediaPlayer();
			    	MediaHolder.player = mediaPlayer;
			    	MediaHolder.playSong(MediaHolder.currentSong, MediaHolder.MODE_START);
					
			    }
			    else if(MediaHolder.player.isPlaying()){
			    	Log.d("OPTION","2");
			    	// A player that is already playing gets MODE_CONTINUE instead of MODE_START,
			    	// so playSong can tell a running song apart from a fresh start.
			    	MediaHolder.playSong(MediaHolder.currentSong, MediaHolder.MODE_CONTINUE);
			    }
			    else{
			    	Log.d("OPTION","3");
			    	// An existing player that is not playing is shown as paused, and playToggle is
			    	// unchecked so the button matches.
			    	MediaHolder.playSong(MediaHolder.currentSong, MediaHolder.MODE_PAUSED);
			    	playToggle.setChecked(false);
			    }
	        	
	            
	            //update like
	            MediaHolder.updateLikeState();
		            
	      optionsButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The options dialog gets the id of the song at currentIndex; an empty
						// songList or an out-of-range index makes get throw.
						FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					    SongOptionsDialog dialog = new SongOptionsDialog(getActivity(),
					    		MediaHolder.songList.get(MediaHolder.currentIndex).id, SongOptionsDialog.TYPE_SONG);
					    dialog.show(transaction, "dialog");
					    
					}
				});
	   	
	        	backButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismissAllowingStateLoss();
						
					}
				});
	            
	          likeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
				         onLikeClicked();		
				         			
					}
				});
	          
	          repeatButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
				        toggleRepeat();
				        
					}
				});
	       
	          
	          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
						// trackDuration is refreshed only while a player exists; otherwise the
						// last value read stays.
						if(MediaHolder.player != null)	
								trackDuration = MediaHolder.player.getDuration();
						
						// The pre-drag play state is restored only when the final seek target is
						// short of the end, for example 30000 ms into a 200000 ms track; a drag to
						// the end leaves the player as it is.
						if(lastSeekPosition < trackDuration){
							
							if (!MediaHolder.playingBeforeSeek)
								MediaHolder.player.pause();
							else
								MediaHolder.player.start();
						}

						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
						//Remember whether playback was running when dragging started
						if(MediaHolder.player.isPlaying()){
							// playingBeforeSeek is the "was playing before the drag" flag
							// that onStopTrackingTouch reads.
							MediaHolder.playingBeforeSeek = true;
						}
						else{
							MediaHolder.playingBeforeSeek = false;
						}
						
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
	
						
						// fromUser is false when progress is set in code, so only real drags seek.
						// Progress goes straight to seekTo, which takes milliseconds, so the bar's
						// range must be in milliseconds: dragging to 90000 jumps to 90 seconds.
						if (fromUser && MediaHolder.player != null){
						
							MediaHolder.player.seekTo(progress);
							timeNowText.setText(MediaHolder.formatDuration(progress));
							// Remembered for onStopTrackingTouch, which compares it with the track
							// duration.
							lastSeekPosition = progress;
							
						}
							
						
							
					}
				});
	          
	          
	          shuffleButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						toggleShuffle();
				        
					}
				});
	          
	          
	          playToggle.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
				        togglePlayPause();
				        
					}
				});
	          
	          
	          btnPrev.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
				        playPrevious();
					}
				});
	          
	          
	          btnNext.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
				        playNext(); 
				        
					}
				});
	          
	          
	        
	        
	     Log.d("PAUSED 4",playToggle.isChecked()+"");
	        return v;
	    
	 }
	 
	 
	 
	 /**
	  * Add played time to the counter and release the player if it is not playing
	  */
	 private void releaseIfPaused(){
		 
		 // Charges the elapsed time before releasing: streamTimeCounter 100 plus elapsedPlayTime
		 // 45 gives 145. elapsedPlayTime is then zeroed so the same time is not counted again.
		 if (MediaHolder.player != null && !MediaHolder.player.isPlaying()){
		 
			 
			 //Update time counter
			 Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
			 MediaHolder.elapsedPlayTime = 0;
			 
			 
			 //hiding mediaplayer
			 MediaHolder.hidePlayerLayout();
			 MediaHolder.hideNotification();
			 
			 //releasing player
			 MediaHolder.player.stop();
			 // release follows stop. The nulled field makes the next onCreateView build a new
			 // MediaPlayer and makes later calls of this method skip.
			 MediaHolder.player.release();
			 MediaHolder.player = null;
			 
		 }
	 }
	 
	 
	 
	 /**
	  * Handle like request
	  */
	 private void onLikeClicked(){
		 
		 Log.d("Like","here like button clicked");
		 // A new LikeManager is created on every click, for the id of the current song.
		 likeManager = new LikeManager(MediaHolder.currentSong.id,getActivity());
		 
		 // The icon is swapped before like or unlike is called, so the button shows the new state
		 // right away.
		 if(liked == true)
        {
        	liked = false;
        	likeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.like_white_vid));
        	likeManager.unlike();
        		
        }
        else
        {
        	liked = true;
        	likeButton.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.like_glow_vid));
        	likeManager.like();
        }
	 
	 }
	 
	 /**
	  * Handle shuffle toggle: save the state and reorder the song list
	  */
	 private void toggleShuffle(){
		 
		 
		 // A ToggleButton flips its checked state before the click listener runs, so isChecked
		 // here is the state the user just chose.
		 if(shuffleButton.isChecked()){
			 
			 PrefsHelper.putBoolean("audio_shuffle", true);
			 
			 try{
				 
				
			 		// The reordered list is built first and then copied into the existing songList
			 		// object with clear and addAll, so anything holding that same list object sees
			 		// the new order.
			 		ArrayList<Song> shuffledPlayList = PlaylistShuffler.shuffleWithFirst(MediaHolder.songList, MediaHolder.currentIndex);
			 		
			 		//Update playlist 
			 		MediaHolder.songList.clear();
			 		MediaHolder.songList.addAll(shuffledPlayList);
			 		MediaHolder.currentIndex= 0;
			 }catch(Exception ex){}
			 
		 }
		 else{
			 
			 PrefsHelper.putBoolean("audio_shuffle", false);
			 
			 try{
				 // The current song is looked up by url in the original playlist before songList
				 // is overwritten, because the lookup reads the current song from songList. For
				 // example, a song at shuffled index 0 found at playlist index 4 sets currentIndex
				 // to 4; if no url matches, currentIndex keeps its shuffled value.
				 if(MediaHolder.playlist != null){
					 
					 //loop thru the list to retrieve the current song index
	            	 for(int j=0; j<MediaHolder.playlist.size();j++){
	     
	            		 if(MediaHolder.playlist.get(j).url.equals(MediaHolder.songList.get(MediaHolder.currentIndex).url)){
	            			
	            			 MediaHolder.currentIndex = j;
	            			 break;
	            		 }
	            	 }
	          
		 			//Update playlist 
		 			if(MediaHolder.playlist != null){
		 				MediaHolder.songList.clear();
		 				MediaHolder.songList.addAll(MediaHolder.playlist);
		 			}
	              
				 }
		 		
			 }catch(Exception ex){}
			 
		 }
		 
	 }
	

	 
	 
	 /**
	  * Save the repeat toggle state
	  */
	 private void toggleRepeat(){
		 
		 // Only saves the choice; onCreateView restores the toggle from this key the next time it
		 // runs.
		 if(repeatButton.isChecked()){			 
			 PrefsHelper.putBoolean("audio_repeat", true);		
		 }
		 else{	 
			 PrefsHelper.putBoolean("audio_repeat", false);	 
		 }
		 
	 }
	 
	 
	 
	 /**
	  * Play Song Next in Playlist
	  */
	 private void playNext() {
		 
		//sync the play toggle when playback is paused
		
		if (MediaHolder.player != null && !MediaHolder.player.isPlaying()){
			 
			// When nothing is playing, the toggle is flipped so it matches the playback that the
			// jump below starts.
			playToggle.toggle();
			 
		}

		 
		 // The limit applies only when all four conditions hold: a "free" subscription, a stored
		 // time_counter at or above maxStreamTime (a missing key reads as 0), a current song
		 // PurchaseChecker reports as free, and a maxStreamTime other than -1, which turns the
		 // limit off. With maxStreamTime 600 and time_counter 600, the player is released and the
		 // dialog dismissed.
		 if(Subscription.subscriptionType.equals("free") && PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime && 
				 	PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song") && Subscription.maxStreamTime != -1){
		
				Subscription.showStreamLimit(getActivity());

				if(MediaHolder.player != null)
				{	
					MediaHolder.player.stop();
					MediaHolder.player.release();
					MediaHolder.player = null;
				}
				
				// The player is already null here, so releaseIfPaused inside
				// dismissAllowingStateLoss does nothing more.
				dismissAllowingStateLoss();	
		}
		 
		 else if(repeatButton.isChecked() && MediaHolder.currentIndex == MediaHolder.songList.size() - 1){
			 
			 	// With repeat on, the last song wraps to the first: index 4 of 5 songs goes to 0.
			 	// Elapsed time is charged only when the current song is free.
			 	if(PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song")){
					Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
					MediaHolder.elapsedPlayTime = 0;
				}
			 	
				MediaHolder.currentIndex= 0;
				MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
				MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex),MediaHolder.MODE_START);

			 
		 }
		 else{

			 // Without repeat, the index advances only while it is below the last position, so 2
			 // of 5 becomes 3; at the last song nothing happens.
			 if((MediaHolder.currentIndex) >= 0 && (MediaHolder.currentIndex ) < MediaHolder.songList.size() -1){

				if(PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song")){
						Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
						MediaHolder.elapsedPlayTime = 0;
					}
				 
				MediaHolder.currentIndex += 1;
				MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
				MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex),MediaHolder.MODE_START);
				MediaHolder.updateLikeState();

			 }
			 
			 
		 }
		 
		 
	 }
	 
	 
	 /**
	  * Play Song Previous in Playlist
	  */
	 private void playPrevious() {
		 
		//sync the play toggle when playback is paused
		
		if (MediaHolder.player != null && !MediaHolder.player.isPlaying()){
			 
			playToggle.toggle();
			 
		}

		 
		 // The same stream-limit gate as in playNext, checked before any index change.
		 if(Subscription.subscriptionType.equals("free") && PrefsHelper.getLong("time_counter") >= Subscription.maxStreamTime && 
				 	PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song") && Subscription.maxStreamTime != -1){
		
				Subscription.showStreamLimit(getActivity());
				
				if(MediaHolder.player != null)
					{	
						MediaHolder.player.stop();
						MediaHolder.player.release();
						MediaHolder.player = null;
					}
				
				dismissAllowingStateLoss();
		}
		 else if(repeatButton.isChecked() && MediaHolder.currentIndex == 0){
			 

			 	if(PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song")){
					Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
					MediaHolder.elapsedPlayTime = 0;
				}
				// With repeat on, the first song wraps backwards to the last: index 0 of 5 songs
				// goes to 4.
				MediaHolder.currentIndex= MediaHolder.songList.size()-1;
				MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
				MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex),MediaHolder.MODE_START);
			
				MediaHolder.updateNotificationText(this.getActivity().getApplicationContext(), MediaHolder.currentSong.title,MediaHolder.currentSong.album);
			 
		}
		 
		 else{

			 // Without repeat, the index goes back only while it is above 0, so at the first song
			 // nothing happens.
			 if((MediaHolder.currentIndex) > 0 && (MediaHolder.currentIndex) < MediaHolder.songList.size()){
				 
				
				if(PurchaseChecker.isFree(MediaHolder.songList.get(MediaHolder.currentIndex).id, "song")){
						Subscription.streamTimeCounter += MediaHolder.elapsedPlayTime;
						MediaHolder.elapsedPlayTime = 0;
					}
				MediaHolder.currentIndex -= 1;
				MediaHolder.currentSongUrl = MediaHolder.songList.get(MediaHolder.currentIndex).url;
				MediaHolder.playSong(MediaHolder.songList.get(MediaHolder.currentIndex),MediaHolder.MODE_START);
				MediaHolder.updateLikeState();
			 }	 
		 }
		 
	 }
	 
	 
	 /**
	  * Toggle between play & pause on current song
	  */
	 private void togglePlayPause() {
		
		 // With no shared player, the click changes nothing but the button's own state.
		 if(MediaHolder.player != null)
		 {
			 // Checked means the user asked to play: the player starts, and the panel button,
			 // player layout, notification and icon are updated to match.
			 if(playToggle.isChecked()){
				 
				 isPaused = false; 
				 MediaHolder.player.start();	
				 MediaHolder.panelPlayButton.setChecked(true);
			     MediaHolder.showPlayerLayout();
			     MediaHolder.refreshNotification();
			     MediaHolder.showPauseIcon();
					          
			 }
			 else{
				 // Pausing happens only when the player is actually playing, so unchecking while
				 // stopped leaves the other views untouched.
				 if(MediaHolder.player.isPlaying()){
					
					 isPaused = true; 
					 MediaHolder.player.pause();
					 MediaHolder.hidePlayerLayout();
					 MediaHolder.showPlayIcon();
				 }
			 }
			 
		 }
		
	}
	 
	
	

}

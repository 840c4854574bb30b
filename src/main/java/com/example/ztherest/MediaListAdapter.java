/*
 * A single BaseAdapter serves many list screens. viewType decides which views of the inflated row
 * are filled and how MediaItem fields are read: image as a drawable resource id, a path joined to
 * a base URL, or a value passed on unchanged; detail as plain text or as a date. getView inflates
 * layoutRes only when no recycled view is given, then runs the one block matching viewType. Values
 * outside those blocks return the row unfilled. position and currentItem are overwritten on every
 * bind, so the song options listener reads its row index from the view tag instead.
 */
package com.example.ztherest;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.ztherest.util.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class MediaListAdapter extends BaseAdapter 
{
	 /**
	  * Raw list of MediaItem kept by reference, not copied. getCount and getItem read it directly,
	  * so getCount assumes it is non-null even though getView checks.
	  */
	 ArrayList items;

	 FragmentActivity activity;

	int layoutRes;
	int viewType;
	/**
	 * Position of the most recent bind, for any row. It is used only to tag the options icon
	 * during that same bind.
	 */
	int position;
	/**
	 * Item of the most recent bind, shared by all rows; the options click handler reloads it from
	 * the tag before use.
	 */
	MediaItem currentItem;
	/**
	 * Read only by viewType 0 and 3 rows, where it highlights a row titled "Like".
	 */
	boolean highlightLike=false;
	/**
	 * Stays 0 with the four-argument constructor and is only forwarded to SongOptionsDialog.
	 */
	int optionsType=0;
	/**
	 * Bound to the constructing thread's looper and used for the deferred image loads in viewType
	 * 10 and 8.
	 */
	Handler uiHandler;
	
	public void setHighlightLike(boolean isTrue)
	{
		highlightLike=isTrue;
	}
	public MediaListAdapter(FragmentActivity activity,ArrayList items,int layoutRes,int viewType) 
	{
	    uiHandler=new Handler();
		this.activity=activity;
		this.items=items;
		this.layoutRes=layoutRes;
		this.viewType=viewType;
	}
		
	public MediaListAdapter(FragmentActivity activity,ArrayList items,int layoutRes,int viewType,int optionsType) 
		{
		   uiHandler=new Handler();
		     
			this.activity=activity;
			this.items=items;
			this.layoutRes=layoutRes;
			this.viewType=viewType;
			this.optionsType=optionsType;
		}

	@Override
	public int getCount() {

		return this.items.size();
	}

	@Override
	public Object getItem(int index) {

		return this.items.get(index);
	}

	@Override
	public long getItemId(int index) {
		
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
		
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) 
	{
		this.position=pos;
		Log.d("PICTURES","ENTRY");
		Log.d("PICTURES",""+this.items.size());
		if( convertView == null )
		{
		  // Inflated with the parent for layout params but not attached, as the list attaches the
		  // returned view itself.
		  convertView = ((LayoutInflater) this.activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutRes,parent,false);
		  
		  
		}

				

		if( this.items != null )
		{
			//List with simple image and text
			if(this.viewType==0 || this.viewType==3)
			{

				TextView lblTitle;
				ImageView imgIcon;

				// For viewType 0 and 3, image holds a drawable resource id as a decimal string; a
				// non-numeric value makes parseInt throw.
				currentItem = (MediaItem) this.items.get(pos);
	 
				imgIcon=(ImageView)convertView.findViewById(R.id.imgicon);
				if(currentItem.image!=null)
			     imgIcon.setImageDrawable(this.activity.getResources().getDrawable(Integer.parseInt(currentItem.image)));
				else
				 imgIcon.setImageDrawable(null);
				 
				lblTitle =(TextView)convertView.findViewById(R.id.txttitlee);
				lblTitle.setText(currentItem.title);
				
				// Only a row whose title text is exactly "Like" gets gold text, glow and the
				// like_glow icon, and only while highlightLike is set.
				if(lblTitle.getText().equals("Like")&& highlightLike)
				{
					Log.d("COLORING YELLOW",lblTitle.getText().toString());
					lblTitle.setTextColor(Color.parseColor("#ffd700"));
					lblTitle.setShadowLayer(10, 0, 0, Color.parseColor("#ffd700"));
					imgIcon.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.like_glow));

				}
				else
				{
					// a recycled row may have shown the highlighted Like: back to the row's own look
					lblTitle.setTextColor(Color.parseColor("#ffffff"));
					lblTitle.setShadowLayer(0, 0, 0, 0);
				}
			}
			///End of simple list

			if(this.viewType==5)
			{

				TextView lblCategoryTitle;
				ImageView imgCategoryIcon;

				lblCategoryTitle=(TextView)convertView.findViewById(R.id.txtcategorytitle);
				// For viewType 5, image is again a numeric drawable resource id string.
				currentItem = (MediaItem) this.items.get(pos);
				lblCategoryTitle.setText(currentItem.title);
				
				imgCategoryIcon=(ImageView)convertView.findViewById(R.id.imgcaticon);
				if(currentItem.image!=null)
				    imgCategoryIcon.setImageDrawable(this.activity.getResources().getDrawable(Integer.parseInt(currentItem.image)));

			}

			//top name

			if(this.viewType==4)
			{

				TextView lblTopName;

				lblTopName=(TextView)convertView.findViewById(R.id.txttopname);
				currentItem = (MediaItem) this.items.get(pos);
				lblTopName.setText(currentItem.title);
				
			}
			// viewType 1 is used for album lists and 6 for artist lists; they differ only in how
			// the image URL is built.
			if(this.viewType==1 || this.viewType==6 )
			{

				TextView lblTopName,lblBottomName;
				ImageView imgAlbumArt;

				lblTopName=(TextView)convertView.findViewById(R.id.txttopname);
				currentItem = (MediaItem) this.items.get(pos);
				lblTopName.setText(currentItem.title);
				
				lblBottomName=(TextView)convertView.findViewById(R.id.txtbotname);
				lblBottomName.setText(currentItem.detail);
				
				imgAlbumArt=(ImageView)convertView.findViewById(R.id.imgicon);
				// The placeholder art is set before any load, so a recycled row does not show the
				// former item's art while the new one loads.
				imgAlbumArt.setImageDrawable(convertView.getContext().getResources().getDrawable(R.drawable.list_album_art2));
				if(currentItem.image!=null)
				{
					Log.d("PICTURES","HERE");
					Log.d("PICTURES",currentItem.image);
					
					String endPath="";
					
					// Only viewType 1 appends the album art file name; viewType 6 uses baseUrl
					// plus image as the full image path.
					if(viewType==1)
					endPath=AppConfig.albumArtFileName;
					
					ImageLoader.loadImage(convertView,imgAlbumArt,AppConfig.baseUrl+currentItem.image+endPath);
				}
					
				

			}

			// viewType 10 event rows show the title and a formatted start date in a thin condensed
			// asset font, with a deferred cover image.
			if(this.viewType==10)
			{
				Typeface font = Typeface.createFromAsset(this.activity.getAssets(), "font/HelveticaNeueLTStd-ThCn.otf");

			
				TextView lblTopName;
				TextView lblBottomName;
				ImageView imgAlbumArt;
				
				
				lblTopName=(TextView)convertView.findViewById(R.id.txttitle);
				currentItem = (MediaItem) this.items.get(pos);
				lblTopName.setText(currentItem.title);
				lblTopName.setTypeface(font);
				
				// For viewType 10, detail is expected as yyyy-MM-dd and is shown as weekday, month
				// name, two-digit day and year.
				String dateInString =currentItem.detail;
				Date startDateTime=null;
				
				lblBottomName=(TextView)convertView.findViewById(R.id.txtdate);
				
				try {
					startDateTime = new SimpleDateFormat("yyyy-MM-dd").parse(dateInString);
					String strDate = new SimpleDateFormat("EEEE MMMM dd, yyyy").format(startDateTime);
					lblBottomName.setText(strDate);
					
				}
				catch(Exception e)
				{
					// Any parse failure, including a null detail, shows "err" instead of a date.
					lblBottomName.setText("err");
				}
				
				lblBottomName.setTypeface(font);

				
				
				imgAlbumArt=(ImageView)convertView.findViewById(R.id.imgcoverart);
				// The layout's placeholder comes back first, so a recycled row does not keep the
				// former item's cover.
				imgAlbumArt.setImageDrawable(convertView.getContext().getResources().getDrawable(R.drawable.loadingimage));
				if(currentItem.image!=null)
				{
					Log.d("PICTURES",currentItem.image);
					
					// For viewType 10, image is passed to the deferred loader as-is, without a base
					// URL.
					ImageLoader.loadImageDeferred(uiHandler,imgAlbumArt,currentItem.image,false);
				}
			
				
			

			}


//top name

			if(this.viewType==8)
			{

				TextView lblTopName;
				TextView lblBottomName;
				ImageView imgAlbumArt;

				lblTopName=(TextView)convertView.findViewById(R.id.txttopname);
				currentItem = (MediaItem) this.items.get(pos);
				lblTopName.setText(currentItem.title);
				
				lblBottomName=(TextView)convertView.findViewById(R.id.txtbotname);
				lblBottomName.setText(currentItem.detail);
				
				imgAlbumArt=(ImageView)convertView.findViewById(R.id.imgicon);
				// The placeholder art comes back first, as in viewType 10.
				imgAlbumArt.setImageDrawable(convertView.getContext().getResources().getDrawable(R.drawable.list_album_art2));
				if(currentItem.image!=null)
				{
					
					// Same deferred load as viewType 10; image is used unchanged.
					ImageLoader.loadImageDeferred(uiHandler,imgAlbumArt,currentItem.image,false);
				}
			
				
			

			}
			// viewType 2 song rows show name, artist, likes and a downloaded mark, and an options
			// icon that opens SongOptionsDialog for that row.
			if(this.viewType==2)
			{

				TextView lblSongName;
				TextView lblArtistName;
				TextView lblLikes;
				
				// Declared final so the click listener can read the tag set on this bind.
				final ImageView optionsView = (ImageView)convertView.findViewById(R.id.imgoptions); 
				
				lblSongName=(TextView)convertView.findViewById(R.id.txtsongname);

				currentItem = (MediaItem) this.items.get(pos);
				Log.d("INDEX",""+pos);
				// Logs every item's locationId on each bind of a row, so cost grows with list size per row.
				for(Iterator it=this.items.iterator();it.hasNext();)
				{
					MediaItem item=(MediaItem)it.next();
					Log.d("LOC ID IS",""+item.locationId);
				}
				lblSongName.setText(currentItem.title);
				
				lblArtistName=(TextView)convertView.findViewById(R.id.txtartistname);
				lblArtistName.setText(currentItem.detail);

				

				lblLikes=(TextView)convertView.findViewById(R.id.txtlikes);
				// likes is shown as-is; it is text, not a number.
				lblLikes.setText(currentItem.likes);
				//when song is downloaded

				ImageView imgDownloaded=(ImageView)convertView.findViewById(R.id.imgdownloaded);


				// downloaded marks a downloaded song; it decides whether the icon is shown.
				if(currentItem.downloaded)
				{
					imgDownloaded.setVisibility(View.VISIBLE);
					// A downloaded song gets a wrap-content icon with the song name's left margin;
					// otherwise the icon is sized 0 by 0 and hidden, so it takes no room in the
					// row.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(((LinearLayout.LayoutParams) lblSongName.getLayoutParams()).leftMargin, 0, 2,0);
					imgDownloaded.setLayoutParams(params);

				}
				else
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0,0);
					params.setMargins(((LinearLayout.LayoutParams) lblSongName.getLayoutParams()).leftMargin, 0, 2,0);
					imgDownloaded.setLayoutParams(params);
					imgDownloaded.setVisibility(View.INVISIBLE);

				}


				// The row index goes in the tag because the shared position and currentItem fields
				// will have moved on by click time. A recycled view gets a new tag and listener on
				// each bind.
				optionsView.setTag(this.position);
				optionsView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
						Log.d("LOC ID FROM LISTADAPTER",""+currentItem.locationId);
						
						Log.d("LOC INDEX",optionsView.getTag()+"");

						// The tag is turned back into an index, and the shared currentItem is
						// reassigned to this row's item before the dialog is built.
						currentItem=(MediaItem) items.get(Integer.parseInt(optionsView.getTag().toString()));
						// locationId identifies the song entry, and optionsType is forwarded unchanged.
						new SongOptionsDialog(activity,currentItem.locationId,optionsType).show(transaction,"dialog");

					}
				});
				
				


			}
			

			//for favourite list
			if(this.viewType==9)
			{

				TextView lblSongName;
				TextView lblArtistName;
				TextView lblLikes;

				lblSongName=(TextView)convertView.findViewById(R.id.txtsongname);

				currentItem = (MediaItem) this.items.get(pos);
				Log.d("INDEX",""+pos);
				for(Iterator it=this.items.iterator();it.hasNext();)
				{
					MediaItem item=(MediaItem)it.next();
					Log.d("LOC ID IS",""+item.locationId);
				}
				lblSongName.setText(currentItem.title);
				
				lblArtistName=(TextView)convertView.findViewById(R.id.txtartistname);
				lblArtistName.setText(currentItem.detail);

				lblLikes=(TextView)convertView.findViewById(R.id.txtlikes);
				lblLikes.setText(currentItem.likes);
				//when song is downloaded

				ImageView imgDownloaded=(ImageView)convertView.findViewById(R.id.imgdownloaded);


				if(currentItem.downloaded)
				{
					imgDownloaded.setVisibility(View.VISIBLE);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(((LinearLayout.LayoutParams) lblSongName.getLayoutParams()).leftMargin, 0, 2,0);
					imgDownloaded.setLayoutParams(params);


				}
				else
				{
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							0,0);
					params.setMargins(((LinearLayout.LayoutParams) lblSongName.getLayoutParams()).leftMargin, 0, 2,0);
					imgDownloaded.setLayoutParams(params);
					imgDownloaded.setVisibility(View.INVISIBLE);

				}


				ImageView imgOptions =(ImageView)convertView.findViewById(R.id.imgoptions);	

				imgOptions.setVisibility(View.INVISIBLE);

			}
			//for category list

			if(this.viewType==7)
			{
				// Final so the click listener can read the button's current text.
				final Button button=(Button)convertView.findViewById(R.id.btncategoryname);
				currentItem = (MediaItem) this.items.get(pos);

				button.setText(currentItem.title);
				// For viewType 7, image is a numeric drawable resource id string used as the button
				// background.
				if(currentItem.image!=null)
				{
					button.setBackgroundDrawable(this.activity.getResources().getDrawable(Integer.parseInt(currentItem.image)));
				}
				// The button text chooses the screen: "Song Videos", "Kids", "Instrumental",
				// "Sermons" and "Testemony" open a VideoListFragment with "song", "kids",
				// "instrumental", "sermon" and "testemony" respectively, and "Events" opens an
				// EventListFragment; any other text does nothing.
				button.setOnClickListener(new View.OnClickListener()
				{	
					   @Override
					   public void onClick(View v) 
					   {
				        Log.d("TEXT",button.getText().toString());
					    	
				        if(button.getText().equals("Song Videos"))
				        {
				        	VideoListFragment videoListFragment=new VideoListFragment("song");
				        	FragmentSwitcher.replaceFragmentWithTag(activity, R.id.activity_main_content_fragment, videoListFragment, "songs");
				          
				        }
				        else if(button.getText().equals("Kids"))
				        {
				        	VideoListFragment videoListFragment=new VideoListFragment("kids");
				        	FragmentSwitcher.replaceFragmentWithTag(activity, R.id.activity_main_content_fragment, videoListFragment, "songs");
				          
				        }
				        else if(button.getText().equals("Instrumental"))
				        {
				        	VideoListFragment videoListFragment=new VideoListFragment("instrumental");
				        	FragmentSwitcher.replaceFragmentWithTag(activity, R.id.activity_main_content_fragment, videoListFragment, "songs");
				          
				        }
				        else if(button.getText().equals("Sermons"))
				        {
				        	VideoListFragment videoListFragment=new VideoListFragment("sermon");
				        	FragmentSwitcher.replaceFragmentWithTag(activity, R.id.activity_main_content_fragment, videoListFragment, "songs");
				          
				        }
				        else if(button.getText().equals("Testemony"))
				        {
				        	VideoListFragment videoListFragment=new VideoListFragment("testemony");
				        	FragmentSwitcher.replaceFragmentWithTag(activity, R.id.activity_main_content_fragment, videoListFragment, "songs");
				          
				        }
				        else if(button.getText().equals("Events"))
				        {
				        	EventListFragment eventListFragment=new EventListFragment();
				          
				        	FragmentSwitcher.replaceFragmentWithTag(activity, R.id.activity_main_content_fragment, eventListFragment, "songs");
				        }
				        
				     															
					  }			      
				  });
			}

			// viewType 11 featured album rows show an upper-cased title, the detail text and album
			// art.
			if(this.viewType==11)
			{

				TextView lblTopName,lblBottomName;
				ImageView imgAlbumArt;

				lblTopName=(TextView)convertView.findViewById(R.id.txtfeatalbumname);
				currentItem = (MediaItem) this.items.get(pos);
				// title must not be null here because it is upper-cased.
				lblTopName.setText(currentItem.title.toUpperCase());
				
				lblBottomName=(TextView)convertView.findViewById(R.id.txtfeatartistname);
				lblBottomName.setText(currentItem.detail);
								
				imgAlbumArt=(ImageView)convertView.findViewById(R.id.imgfeatalbum);
				if(currentItem.image!=null)
				{
					Log.d("PICTURES","HERE");
					Log.d("PICTURES",currentItem.image);

					
					// Unlike viewType 1, this URL starts from siteUrl, and the placeholder goes to
					// the loader instead of being set beforehand.
					ImageLoader.loadImageWithPlaceholder(convertView, imgAlbumArt, R.drawable.album_art_album_list2, AppConfig.siteUrl+currentItem.image+AppConfig.albumArtFileName);
				}
					
				

			}// feat album
			
		}

		return convertView;
	}
}

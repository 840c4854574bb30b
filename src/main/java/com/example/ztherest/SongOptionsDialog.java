/*
 * Shows a full-screen list of actions for one song or album and carries out the one the user taps.
 * buildOptions chooses which actions appear from itemType, the local database rows for the item,
 * PurchaseChecker and the subscription type. onCreateView turns those labels into list rows and
 * attaches a click listener that dispatches on each row's title string, so the labels in
 * buildOptions and the checks in the listener must match exactly. Navigation actions swap the main
 * content fragment through FragmentSwitcher, and playlist actions pass the chosen ids through
 * PendingSongs statics. Buy starts PurchaseTask, which posts the purchase off the UI thread, then
 * records it and starts the download.
 */
package com.example.ztherest;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.AppState;
import com.example.ztherest.purchase.PurchaseChecker;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.LikeManager;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.download.DownloadHelper;
import com.example.ztherest.download.MediaDownloader;
import com.example.ztherest.mymedia.MyMediaFragment;
import com.example.ztherest.mymedia.PendingSongs;
import com.example.ztherest.mymedia.PlaylistItemsFragment;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SongOptionsDialog extends DialogFragment {

	/**
	 * Which screen opened the dialog, one of the TYPE_ constants below; it decides which options
	 * are built and which query branch a click takes.
	 */
	private int itemType;

	/**
	 * Processing dialog shown when Pay is tapped; it is shared with PurchaseTask, which dismisses
	 * it once the server answers.
	 */
	Dialog progressDialog;

	// Screen the options dialog was opened from
	public static int TYPE_PLAYLIST = 1;
	public static int TYPE_DOWNLOAD = 2;
	public static int TYPE_ALBUM = 3;
	public static int TYPE_SONG = 4;
	public static int TYPE_SEARCH = 5;
	/**
	 * TYPE_STORE and TYPE_PURCHASE, like TYPE_ALBUM, skip the isalbum lookup in buildOptions, so
	 * they never get "Goto Album".
	 */
	public static int TYPE_STORE =6;
	public static int TYPE_PURCHASE=7;

	/**
	 * For TYPE_ALBUM this is a media_details content_id; for the other types the queries treat it
	 * as a media_location location_id.
	 */
	private String itemId;
	private TextView doneView;
	private ListView optionsList;

	private LikeManager favorites;
	/**
	 * Mirrors the like state from LikeManager so the Like option can toggle it; set in
	 * onCreateView before any click can happen.
	 */
	boolean liked = false;
	boolean isAlbum = false;
	/**
	 * Number of songs in the item, 1 unless the five-argument constructor is used; above 1 the
	 * payment dialog shows the album price, and PurchaseTask multiplies the song price by it.
	 */
	int songCount = 1;

	String itemTitle = "";
	/**
	 * Kept only for the Delete action, which needs it to find the app's private "zim" directory.
	 */
	private Activity activity;

	/**
	 * The fragment framework uses the no-argument constructor when it recreates a fragment, so one
	 * must exist even though the other constructors are the ones that set the item.
	 */
	public SongOptionsDialog() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the CustomDialog theme; setStyle only takes effect when called before the dialog
		// is created, which is why it runs in onCreate.
		setStyle(STYLE_NORMAL, R.style.CustomDialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog returns null when the fragment is shown as an embedded view rather than as a
		// dialog, so the resize is skipped then.
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.FILL_PARENT;
			int height = ViewGroup.LayoutParams.FILL_PARENT;
			// The window is resized here rather than in onCreateView because the dialog window
			// only exists and takes a layout once the dialog is started; FILL_PARENT on both axes
			// makes it cover the screen.
			dialog.getWindow().setLayout(width, height);
		}
	}

	/**
	 * Used by callers that know whether the item is an album and how many songs it has; isAlbum
	 * picks the title query and the purchase type, count picks the displayed price.
	 */
	public SongOptionsDialog(Activity activity, String id, int type, boolean isAlbum,
			int count) {
		this.activity = activity;
		itemId = id;
		itemType = type;
		this.isAlbum = isAlbum;
		this.songCount = count;
	}

	public SongOptionsDialog(Activity activity, String id, int type) {
		this.activity = activity;
		itemId = id;
		itemType = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {
		// Inflated with a null parent because the dialog supplies its own window; the Done text
		// below closes it with dismissAllowingStateLoss so a tap after state is saved does not
		// throw.
		View view = inflater.inflate(R.layout.fragment_options, null);
		doneView = (TextView) view.findViewById(R.id.txtdone);
		doneView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SongOptionsDialog.this.dismissAllowingStateLoss();
			}
		});

		// Builds itemTitle from the first result row, e.g. a content title "Hits" becomes "Hits
		// album"; when the query returns null or no rows, itemTitle stays empty.
		if (isAlbum) {
			ArrayList<ArrayList<NameValuePair>> titleRows = DatabaseManager
					.queryRows("select title from media_details where content_id='"
							+ itemId + "'");
			if (titleRows != null && titleRows.size() > 0) {
				itemTitle = titleRows.get(0).get(0).getValue() + " album";
			}
		} else {
			ArrayList<ArrayList<NameValuePair>> titleRows = DatabaseManager
					.queryRows("select specific_title from media_location where location_id='"
							+ itemId + "'");
			if (titleRows != null && titleRows.size() > 0) {
				itemTitle = titleRows.get(0).get(0).getValue() + " song";
			}
		}

		// LikeManager is keyed on itemId; it is created before the adapter is checked so the Like
		// row can be highlighted when the item is already liked locally.
		favorites = new LikeManager(itemId, this.getActivity()
				.getApplicationContext());

		optionsList = (ListView) view.findViewById(R.id.lstoptions);
		// Each option row is a MediaItem whose title is the action label built by buildOptions;
		// the click listener reads that title back to decide what to do.
		final MediaListAdapter adapter = new MediaListAdapter(this.getActivity(),
				buildOptions(), R.layout.list_menu, 0);

		if (favorites.isLikedLocally()) {
			liked = true;
			adapter.setHighlightLike(true);

		} else {
			liked = false;
		}

		optionsList.setAdapter(adapter);
		Log.d("CHILD COUNT", optionsList.getChildCount() + "");

		optionsList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				MediaItem option = (MediaItem) adapter.getItem(position);

				Log.d("GOTO CLICKED", option.title);

				// Goto Album expects the join to return at least one row, read by column position:
				// index 3 content_id, 2 pic, 1 title, 0 performer name, in the order the
				// AlbumSongsFragment constructor takes them.
				if (option.title.equals("Goto Album")) {

					if (itemType == TYPE_SONG) {
						ArrayList<ArrayList<NameValuePair>> albumRows = DatabaseManager
								.queryRows("select performers.name,media_details.title,media_details.pic,media_location.content_id from media_location,media_details,performers where performers.person_id=media_details.person_id and media_details.content_id=media_location.content_id and media_location.location_id='"
										+ itemId + "'");
						AlbumSongsFragment albumSongs = new AlbumSongsFragment(albumRows
								.get(0).get(3).getValue(), albumRows.get(0).get(2)
								.getValue(), albumRows.get(0).get(1).getValue(), albumRows
								.get(0).get(0).getValue());
						FragmentSwitcher.replaceFragmentWithTag(
								MediaHolder.context,
								R.id.activity_main_content_fragment, albumSongs, "songs");

						// Only when opened for TYPE_SONG does this branch also dismiss
						// MediaHolder.playerControls, when one is present, after switching the
						// content.
						if (MediaHolder.playerControls != null) {
							MediaHolder.playerControls.dismissAllowingStateLoss();
						}

					} else {
						ArrayList<ArrayList<NameValuePair>> albumRows = DatabaseManager
								.queryRows("select performers.name,media_details.title,media_details.pic,media_location.content_id from media_location,media_details,performers where performers.person_id=media_details.person_id and media_details.content_id=media_location.content_id and media_location.location_id='"
										+ itemId + "'");
						AlbumSongsFragment albumSongs = new AlbumSongsFragment(albumRows
								.get(0).get(3).getValue(), albumRows.get(0).get(2)
								.getValue(), albumRows.get(0).get(1).getValue(), albumRows
								.get(0).get(0).getValue());
						FragmentSwitcher.replaceFragmentWithTag(
								MediaHolder.context,
								R.id.activity_main_content_fragment, albumSongs, "songs");
					}

					SongOptionsDialog.this.dismiss();
				}

				// Goto Artist uses the same three-table join; index 0 is person_id, parsed as an
				// int, then name and pic, and at least one row is expected.
				if (option.title.equals("Goto Artist")) {

					if (itemType == TYPE_SONG) {
						ArrayList<ArrayList<NameValuePair>> artistRows = DatabaseManager
								.queryRows("select performers.person_id,performers.name,performers.pic from media_location,media_details,performers where performers.person_id=media_details.person_id and media_details.content_id=media_location.content_id and media_location.location_id='"
										+ itemId + "'");
						AlbumListFragment artistAlbums = new AlbumListFragment(
								Integer.parseInt(artistRows.get(0).get(0).getValue()),
								artistRows.get(0).get(1).getValue(), artistRows.get(0).get(2)
										.getValue());
						FragmentSwitcher.replaceFragmentWithTag(
								MediaHolder.context,
								R.id.activity_main_content_fragment, artistAlbums, "songs");

						if (MediaHolder.playerControls != null) {
							MediaHolder.playerControls.dismissAllowingStateLoss();
						}
					} else if (itemType == TYPE_ALBUM) {
						ArrayList<ArrayList<NameValuePair>> artistRows = DatabaseManager
								.queryRows("select performers.person_id,performers.name,performers.pic from media_location,media_details,performers where performers.person_id=media_details.person_id and media_details.content_id=media_location.content_id and media_details.content_id='"
										+ itemId + "'");
						AlbumListFragment artistAlbums = new AlbumListFragment(
								Integer.parseInt(artistRows.get(0).get(0).getValue()),
								artistRows.get(0).get(1).getValue(), artistRows.get(0).get(2)
										.getValue());
						FragmentSwitcher.replaceFragmentWithTag(
								MediaHolder.context,
								R.id.activity_main_content_fragment, artistAlbums, "songs");
					} else {
						ArrayList<ArrayList<NameValuePair>> artistRows = DatabaseManager
								.queryRows("select performers.person_id,performers.name,performers.pic from media_location,media_details,performers where performers.person_id=media_details.person_id and media_details.content_id=media_location.content_id and media_location.location_id='"
										+ itemId + "'");
						AlbumListFragment artistAlbums = new AlbumListFragment(
								Integer.parseInt(artistRows.get(0).get(0).getValue()),
								artistRows.get(0).get(1).getValue(), artistRows.get(0).get(2)
										.getValue());
						FragmentSwitcher.replaceFragmentWithTag(
								MediaHolder.context,
								R.id.activity_main_content_fragment, artistAlbums, "songs");
					}

					SongOptionsDialog.this.dismiss();
				}

				if (option.title.equals("Add to Playlist")) {

					Log.d("here", "here");

					// A single song is handed to the playlist screen as pendingSongId; an album is
					// expanded into all its location_ids as pendingSongIds. The other field is
					// nulled in each case so only one is set at a time.
					if (itemType != TYPE_ALBUM) {
						Log.d("ID ID ID", itemId);

						PendingSongs.pendingSongIds = null;
						PendingSongs.pendingSongId = itemId;

						if (itemType == TYPE_SONG) {
							FragmentSwitcher.replaceFragmentWithTag(
									getActivity(),
									R.id.activity_main_content_fragment,
									new MyMediaFragment(), "playlist");
							if (MediaHolder.playerControls != null) {
								MediaHolder.playerControls.dismissAllowingStateLoss();
							}

						} else {
							FragmentSwitcher.replaceFragmentWithTag(getActivity(),
									R.id.activity_main_content_fragment,
									new MyMediaFragment(), "playlist");
						}
					} else {
						ArrayList<ArrayList<NameValuePair>> songRows = DatabaseManager
								.queryRows("select location_id from media_location where content_id='"
										+ itemId + "'");

						ArrayList<String> songIds = new ArrayList<String>();

						// One location_id per row, e.g. an album with three media_location rows
						// yields three ids; the loop expects queryRows to return a list, even an
						// empty one.
						for (ArrayList<NameValuePair> songRow : songRows) {
							songIds.add(songRow.get(0).getValue());
						}

						PendingSongs.pendingSongId = null;
						PendingSongs.pendingSongIds = songIds;
						// For albums the back stack is cleared and the media screen replaces the
						// content without a tag, unlike the single-song path.
						FragmentSwitcher.clearBackStack(getActivity());

						FragmentSwitcher.replaceFragment(getActivity(),
								R.id.activity_main_content_fragment,
								new MyMediaFragment());
					}

					SongOptionsDialog.this.dismiss();

				}

				if (option.title.equals("Download")) {

					Log.d("DOWNLOAD", "DOWNLOAD REQUESTED");

					// DownloadHelper is told the content type so an album id fetches the whole
					// album and any other id a single file.
					DownloadHelper downloadHelper = new DownloadHelper(getActivity(), itemId);

					if (itemType == TYPE_ALBUM) {
						Log.d("DOWNLOAD", "DOWNLOAD REQUESTED FOR ALBUM");
						downloadHelper.downloadContent(MediaDownloader.TYPE_ALBUM);
					} else {
						Log.d("DOWNLOAD", "DOWNLOAD REQUESTED FOR SINGLE");
						downloadHelper.downloadContent(MediaDownloader.TYPE_SINGLE);
					}

					SongOptionsDialog.this.dismiss();
					
					// Shown after this dialog is dismissed, using the activity still held by the
					// fragment reference at this point.
					DialogHelper.showMessageDialog(getActivity(), "Download will start in a moment. to see the progress goto to 'my media' and open 'downloads' tab.");
				}

				if (option.title.equals("Redownload")) {

					// For albums only the download rows whose id is the album id are removed; for
					// songs the row is matched through the song's file path and a single download
					// is started again right away.
					if (itemType == TYPE_ALBUM) {

						DatabaseManager
								.execute("delete from download where id='"
										+ itemId + "'");
					} else {
						DatabaseManager
								.execute("delete from download where file=(select file from media_location where location_id='"
										+ itemId + "')");

						MediaDownloader downloader = new MediaDownloader(getActivity(), itemId);
						downloader.startDownload(MediaDownloader.TYPE_SINGLE);
					}

					SongOptionsDialog.this.dismiss();
				}

				if (option.title.equals("Remove from Playlist")) {

					// A yes/no confirmation built from yesno_dialog; nothing is changed until OK
					// is tapped.
					final Dialog dialog = new Dialog(getActivity());

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.yesno_dialog);

					TextView text = (TextView) dialog
							.findViewById(R.id.txtmessage);
					text.setText("Remove song from this playlist?   ");

					Button okButton = (Button) dialog
							.findViewById(R.id.btnok);
					Button cancelButton = (Button) dialog
							.findViewById(R.id.btncancel);
					// if decline button is clicked, close the custom dialog
					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Close dialog
							dialog.dismiss();
						}
					});
					okButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// The back stack is cleared, then the content is replaced twice in a
							// row: first with the media list, then with the current playlist's
							// items fragment, which receives this itemId and a true flag.
							FragmentSwitcher.clearBackStack(getActivity());
							FragmentSwitcher.replaceFragmentWithTag(
									getActivity(),
									R.id.activity_main_content_fragment,
									new MyMediaFragment(), "as");
							FragmentSwitcher.replaceFragmentWithTag(
									                 getActivity(),
											R.id.activity_main_content_fragment,
											new PlaylistItemsFragment(
													PlaylistItemsFragment.currentPlaylist,true,
													itemId), "playlist");

							dialog.dismiss();

							SongOptionsDialog.this.dismiss();
						}
					});

					dialog.show();

				}

				if (option.title.equals("Delete")) {

					final Dialog dialog = new Dialog(getActivity());

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.yesno_dialog);

					TextView text = (TextView) dialog
							.findViewById(R.id.txtmessage);
					text.setText("Are you sure you want to delete this song?              ");

					Button okButton = (Button) dialog
							.findViewById(R.id.btnok);
					Button cancelButton = (Button) dialog
							.findViewById(R.id.btncancel);
					// if decline button is clicked, close the custom dialog
					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Close dialog
							dialog.dismiss();
						}
					});
					// Deletion first finds the download row for this song's file to rebuild its
					// stored path, then removes the database row whether or not a row was found.
					okButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							ArrayList<ArrayList<NameValuePair>> tt = DatabaseManager
									.queryRows("select album,artist,song  from download where file=(select file from media_location where location_id='"
											+ itemId + "')");

							if (tt.size() > 0) {
								String album = tt.get(0).get(0).getValue();
								String artist = tt.get(0).get(1).getValue();
								String song = tt.get(0).get(2).getValue();

								// External path built from the row, e.g. artist "A", album "B",
								// song "C" gives <external storage><downloadPath>/A/B/C.mp3; IFile
								// is the same relative path under the app's private "zim"
								// directory.
								File file = new File(Environment
										.getExternalStorageDirectory()
										.getPath()
										+ AppConfig.downloadPath
										+ "/"
										+ artist
										+ "/" + album + "/" + song + ".mp3");

								File IFile = new File(
										activity.getDir(
												"zim",
												Activity.MODE_PRIVATE),
										AppConfig.downloadPath
												+ "/"
												+ artist
												+ "/"
												+ album
												+ "/"
												+ song
												+ ".mp3");

								// Non-free songs live on external storage, free ones in the private app dir
								if (file.exists()) {
									// A non-free song's file is deleted only from external
									// storage, and a free song's file only from the private
									// directory, matching the comment above.
									if (!PurchaseChecker.isFree(itemId,
											"song")) {
										file.delete();
									}
								}

								if (IFile.exists()) {
									if (PurchaseChecker.isFree(itemId,
											"song")) {
										IFile.delete();
									}
								}

							}
							DatabaseManager
									.execute("delete from download where file=(select file from media_location where location_id='"
											+ itemId + "')");

							// The back stack is cleared before showing MyMediaFragment built with
							// true, so the media screen is rebuilt after the row is gone.
							FragmentSwitcher.clearBackStack(getActivity());
							FragmentSwitcher
									.replaceFragment(
											getActivity(),
											R.id.activity_main_content_fragment,
											new MyMediaFragment(true));

							dialog.dismiss();

							SongOptionsDialog.this.dismiss();
						}
					});

					dialog.show();

				}

				if (option.title.equals("Like")) {

					// Toggles the like state: the tapped row's title is recolored, white with no
					// shadow when unliking and the highlight color with a glow when liking, then
					// LikeManager is updated and liked is flipped to match.
					if (liked) {

						TextView text = (TextView) view
								.findViewById(R.id.txttitlee);
						text.setTextColor(Color.parseColor("#ffffff"));
						text.setShadowLayer(0.0f, 0.0f, 0.0f,
								Color.parseColor("#ffffff"));

						favorites.unlike();
						liked = false;
					} else {
						TextView text = (TextView) view
								.findViewById(R.id.txttitlee);
						text.setTextColor(Color.parseColor("#ffd700"));
						text.setShadowLayer(10.0f, 0.0f, 0.0f,
								Color.parseColor("#ffd700"));

						favorites.like();
						liked = true;
					}

					SongOptionsDialog.this.dismiss();
				}

				if (option.title.equals("Buy")) {
					// The item id, isAlbum and songCount are copied into AppState statics before
					// the payment dialog opens.
					AppState.selectedItemId = itemId;
					AppState.isRunning = isAlbum;
					AppState.repeatMode = songCount;

					final Dialog dialog = new Dialog(getActivity());

					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.payment_selector_layout);

					TextView price = (TextView) dialog.findViewById(R.id.txtprice);

					double priceValue = 0;
					// Display price only: more than one song shows CurrencyManager.albumPrice,
					// otherwise songPrice.
					if (songCount > 1) {
						priceValue = CurrencyManager.albumPrice;
					} else {
						priceValue = CurrencyManager.songPrice;
					}

					Log.d("NUMOFSONGS", "" + songCount);
					Log.d("PRICEE", "" + priceValue);

					// DecimalFormat "##.##" drops trailing zeros and keeps at most two decimals,
					// e.g. 2.0 shows as "2" and 4.5 as "4.5".
					price.setText("Price: "
							+ CurrencyManager.currencySign
							+ new DecimalFormat("##.##")
									.format(priceValue));

					Button zpoints = (Button) dialog
							.findViewById(R.id.btnpayzcard);
					Button paypal = (Button) dialog.findViewById(R.id.btnpaypal);

					// The payment layout is reused with only the z-card button visible: the PayPal
					// button and message are collapsed to zero height and the remaining button is
					// relabelled "PAY".
					paypal.getLayoutParams().height = 0;

					TextView message = (TextView) dialog
							.findViewById(R.id.txtmessage);
					message.getLayoutParams().height = 0;

					zpoints.setText("PAY");

					LinearLayout linear = (LinearLayout) dialog
							.findViewById(R.id.linpayment);
					linear.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

					zpoints.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The processing dialog is stored in the field before the task starts
							// so handleResponse can dismiss it; the selector is closed right after
							// the task is launched.
							progressDialog = DialogHelper.showProcessingDialog(
									getActivity(),
									"Processing the payment...");
							// A String[] is passed as the whole varargs array, so doInBackground
							// receives a String[] at runtime and its cast succeeds.
							new PurchaseTask().execute(new String[0]);
							dialog.dismiss();
						}
					});

					dialog.show();
				}

			}
		});

		return view;
	}

	/**
	 * Builds the visible actions in a fixed order: Add to Playlist, Goto Album, Goto Artist, the
	 * screen-specific Remove or Delete, then Buy or Download. For example, a TYPE_SONG item whose
	 * isalbum is "no", by a named artist, not free and not purchased, gets Add to Playlist, Goto
	 * Artist and Buy.
	 */
	private ArrayList<MediaItem> buildOptions() {

		ArrayList<MediaItem> items = new ArrayList<MediaItem>();

		ArrayList<String> options = new ArrayList<String>();

		options.add("Add to Playlist");

		if (itemType != TYPE_ALBUM && itemType != TYPE_STORE
				&& itemType != TYPE_PURCHASE) {

			ArrayList<ArrayList<NameValuePair>> albumFlagRows = DatabaseManager.queryRows("select isalbum from media_details where content_id=(select content_id from media_location where location_id='" + itemId + "')");
			
			// With no isalbum row found, Goto Album is still offered; with a row, only the values
			// "yes" or "collection" add it.
			if(albumFlagRows.size()>0){
				
				if(albumFlagRows.get(0).get(0).getValue().equals("yes")|| albumFlagRows.get(0).get(0).getValue().equals("collection")){
					options.add("Goto Album");
				}
				
			}else{
				options.add("Goto Album");
			}
			
		}

		ArrayList<ArrayList<NameValuePair>> artistRows = null;

		if (itemType == TYPE_ALBUM) {
			artistRows = DatabaseManager
					.queryRows("select performers.name from performers where person_id=(select media_details.person_id from media_details where content_id='"
							+ itemId + "')");
		} else {
			artistRows = DatabaseManager
					.queryRows("select performers.name from performers where person_id=(select media_details.person_id from media_details where content_id=(select content_id from media_location where location_id='"
							+ itemId + "'))");

		}

		// A null result still adds Goto Artist; an empty list adds nothing; a first name of
		// exactly "various artists" suppresses it.
		if (artistRows == null) {
			Log.d("LL", "LL IS NULL");

			options.add("Goto Artist");
		} else if (artistRows.size() > 0)

		{

			Log.d("LL", artistRows.get(0).toString());

			String name = artistRows.get(0).get(0).getValue();
			if (!name.equals("various artists")) {

				options.add("Goto Artist");
			}
		}

		if (itemType == TYPE_PLAYLIST) {
			options.add("Remove from Playlist");
		}

		if (itemType == TYPE_DOWNLOAD) {
			options.add("Delete");
		}

		// Downloaded items use the album checks with itemId. Buy needs the item to be neither free
		// nor purchased and is never offered on TYPE_DOWNLOAD; otherwise Download is offered when
		// (free and premium subscription) or purchased, since && binds tighter than ||.
		if (itemType == TYPE_ALBUM || itemType==TYPE_DOWNLOAD) {

			Log.d("ITEM FREE", "" + PurchaseChecker.isFree(itemId, "album"));
			Log.d("ITEM PURCHASED", ""
					+ PurchaseChecker.isPurchased(itemId, "album"));
			

			if (PurchaseChecker.isFree(itemId, "album") == false
					&& PurchaseChecker.isPurchased(itemId, "album") == false && itemType!=TYPE_DOWNLOAD) {
				options.add("Buy");
			} else {
				if (PurchaseChecker.isFree(itemId, "album") == true
						&& Subscription.subscriptionType.equals("premium")
						|| PurchaseChecker.isPurchased(itemId, "album") == true) {
					options.add("Download");
				}
			}

		} else {
			// Songs and other screens use the same rule with the "song" type.
			if (PurchaseChecker.isFree(itemId, "song") == false
					&& PurchaseChecker.isPurchased(itemId, "song") == false && itemType!=TYPE_DOWNLOAD) {
				options.add("Buy");
			} else {
				if (PurchaseChecker.isFree(itemId, "song") == true
						&& Subscription.subscriptionType.equals("premium")
						|| PurchaseChecker.isPurchased(itemId, "song") == true) {
					options.add("Download");
				}
			}
		}

		// Each label gets its drawable id, stored as a string in the MediaItem; a label with no
		// match keeps the previous label's icon, and 0 is used only before any match.
		int icon = 0;

		for (String option : options) {
			if (option.equals("Add to Playlist")) {
				icon = R.drawable.add_playlist;
			} else if (option.equals("Goto Album")) {
				icon = R.drawable.album_white;
			} else if (option.equals("Goto Artist")) {
				icon = R.drawable.artist_white;
			} else if (option.equals("Download") || option.equals("Redownload")) {
				icon = R.drawable.download_white;
			} else if (option.equals("Buy")) {
				icon = R.drawable.buy_white;
			} else if (option.equals("Remove from Playlist")) {
				icon = R.drawable.remove_playlist_white;
			} else if (option.equals("Delete")) {
				icon = R.drawable.del_white;
			}

			items.add(new MediaItem("", option, "", false, String.valueOf(icon),
					"", ""));
		}

		return items;

	}

	/**
	 * A raw AsyncTask: doInBackground posts the purchase on a worker thread, and onPostExecute
	 * handles the reply on the UI thread, where dialogs can be shown.
	 */
	private class PurchaseTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... urls) {
			return requestPurchase((String[]) urls);
		}

		@Override
		protected void onPostExecute(Object response) {
			handleResponse((String) response);
		}

		/**
		 * The urls argument is not read. The charged price is songPrice times songCount, e.g. 0.5
		 * × 10 = 5, sent as "5"; type is "album" when isAlbum is set, otherwise "song".
		 */
		protected String requestPurchase(String... urls) {

			double totalPrice = CurrencyManager.songPrice * songCount;

			String type = "song";

			if (isAlbum) {

				type = "album";

			}

			String json = HttpHelper.postRequest(AppConfig.baseUrl
					+ "JSON/purchase.php?m_id=" + UserSession.memberId
					+ "&item_id=" + itemId + "&item_type=" + type
					+ "&purchased_by=zcard&proof_id=0&currency="
					+ CurrencyManager.currency + "&price="
					+ new DecimalFormat("##.##").format(totalPrice)
					+ "&exchange_rate=" + CurrencyManager.currencyRate, null);

			if (json != null) {
				// All whitespace is stripped so a reply such as " 0\n" compares equal to the "0"
				// and "-1" codes checked in handleResponse.
				json = json.replaceAll("\\s", "");
			}

			return json;

		}

		/**
		 * The reply codes are checked in order: null or "0" means the payment failed, "-1" means
		 * the balance is too low, and any other text counts as success.
		 */
		protected void handleResponse(String response) {
			SongOptionsDialog.this.dismiss();

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (response != null) {
				Log.d("RESPONSE", response);

				if (response.equals("0")) {
					
					DialogHelper
					.showMessageDialog(
							getActivity(),
							"Unable to process the payment. try again later.");
				} else if(response.equals("-1")){
					
					DialogHelper
					.showMessageDialog(
							getActivity(),
							"You don't have enough balance to purchase this item. Please recharge your account.");
					
				}else {
					// On success the purchase is stored locally as an item_id and item_type row,
					// which is presumably what PurchaseChecker.isPurchased consults; the download
					// is then started as an album or a single.
					ArrayList<NameValuePair> stats = new ArrayList<NameValuePair>();
					stats.add(new BasicNameValuePair("item_id", itemId));

					String type = "song";

					if (isAlbum) {
						type = "album";
					}
					stats.add(new BasicNameValuePair("item_type", type));
					DatabaseManager.insertValues(stats, new String[] {
							"item_id", "item_type" }, "purchase");

					DialogHelper
							.showMessageDialog(
									getActivity(),
									"Thank you for purchasing the song.Download will start in a moment. to see the progress goto to 'my media' and open 'downloads' tab.");

					DownloadHelper dh = new DownloadHelper(getActivity(), itemId);

					if (isAlbum) {
						dh.downloadContent(MediaDownloader.TYPE_ALBUM);
					} else {
						dh.downloadContent(MediaDownloader.TYPE_SINGLE);
					}

				}

			} else {

				Log.d("RESPONSE", "NULL");
				DialogHelper
						.showMessageDialog(getActivity(),
								"Unable to process the payment. try again later.");
			}

		}

	}
}

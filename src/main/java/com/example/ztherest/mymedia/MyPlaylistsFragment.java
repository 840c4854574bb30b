/*
 * Shows the user's playlists and lets them open one or create a new one. onCreateView builds a
 * one-row "Add New Playlist" header list and covers the screen with a loading text. It then starts
 * PlaylistLoadTask, which loads items in the background and, on the main thread, replaces
 * playlistPairs and either fills the list or schedules a retry. Tapping a playlist row opens
 * PlaylistItemsFragment with that row's id/name pair, asking for confirmation first when
 * PendingSongs holds pending songs. The header row opens a name dialog whose OK starts
 * CreatePlaylistTask, which posts the name and reloads the playlists on a "1" reply.
 */
package com.example.ztherest.mymedia;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.HttpHelper;
import com.example.media.PlaylistLoader;
import com.example.ztherest.AppConfig;
import com.example.ztherest.FragmentSwitcher;
import com.example.ztherest.MediaItem;
import com.example.ztherest.MediaListAdapter;
import com.example.ztherest.download.ProgressTracker;
import com.example.ztherest.util.DialogHelper;
import com.example.ztherest.util.UserSession;
import com.example.ztherest.util.LoadRetry;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyPlaylistsFragment extends Fragment {

    TextView loadingText;
    /**
     * Shown when a create request starts and dismissed when its reply is handled.
     */
    Dialog progressDialog;
    MediaListAdapter playlistAdapter;
    ListView playlistsList;
    private String newPlaylistName="";
    /**
     * Kept so handleCreateResponse can close the name dialog after a successful create.
     */
    Dialog addPlaylistDialog = null;
    /**
     * Entry i holds the id/name pair for playlist row i; empty until the first load finishes.
     */
    ArrayList<NameValuePair> playlistPairs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_myplaylist, null);

        Log.d("START","START");

        // A separate list holding only the header row, so its clicks never reach playlistsList.
        ListView playlistsHeader = (ListView) rootView.findViewById(R.id.lstaddnewplaylist);
        playlistsHeader.setAdapter(new MediaListAdapter(getActivity(), buildMenuItems(), R.layout.list_menu, 0));

        loadingText = (TextView) rootView.findViewById(R.id.txtplaylistloading);
        loadingText.setVisibility(View.VISIBLE);
        // Sizing the loading text to the whole display makes it cover the list until showPlaylists
        // shrinks it to 0 by 0.
        int w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int h = getActivity().getWindowManager().getDefaultDisplay().getHeight();
        loadingText.setWidth(w);
        loadingText.setHeight(h);

        playlistsList = (ListView) rootView.findViewById(R.id.lstplaylists);

        ProgressTracker.hideContainer();
        // Runs off the main thread; playlistPairs is set on the main thread as the list is shown.
        new PlaylistLoadTask().execute(new ArrayList[0]);

        playlistsHeader.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showCreatePlaylistDialog();
            }
        });

        playlistsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
                Log.d("INDEXXXXX", "" + position);
                // Either a single pending id or a group of ids counts as songs waiting, so the
                // user confirms before the playlist opens.
                if(PendingSongs.pendingSongId!=null || PendingSongs.pendingSongIds!=null ){
                    final Dialog dialog = new Dialog(getActivity());

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.yesno_dialog);

                    TextView message = (TextView) dialog.findViewById(R.id.txtmessage);
                    message.setText("Add Song in this playlist?   ");

                    Button okButton = (Button) dialog.findViewById(R.id.btnok);
                    Button cancelButton=(Button)dialog.findViewById(R.id.btncancel);

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clearing both fields means later row clicks open the playlist
                            // directly, without asking.
                            PendingSongs.pendingSongId=null;
                            PendingSongs.pendingSongIds = null;
                            dialog.dismiss();
                        }
                    });

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Position indexes playlistPairs directly; it is set with the rows.
                            BasicNameValuePair idNamePair = (BasicNameValuePair) playlistPairs.get(position);
                            FragmentSwitcher.replaceFragmentWithTag(
                                    getActivity(),
                                    R.id.activity_main_content_fragment,
                                    new PlaylistItemsFragment(idNamePair),
                                    "album");
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }else {
                    // Same navigation as the confirm path's OK, taken when nothing is pending.
                    BasicNameValuePair idNamePair = (BasicNameValuePair) playlistPairs.get(position);
                    FragmentSwitcher.replaceFragmentWithTag(
                            getActivity(),
                            R.id.activity_main_content_fragment,
                            new PlaylistItemsFragment(idNamePair),
                            "album");
                }
            }
        });

        return rootView;
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute take Object and cast before forwarding to
     * the typed helpers below.
     */
    private class PlaylistLoadTask extends AsyncTask {
        PlaylistLoader loader;

        /**
         * Runs on the background thread and ignores params. The loader is kept in a field so
         * showPlaylists can read its pairs afterwards.
         */
        protected ArrayList<MediaItem> loadPlaylists(ArrayList<MediaItem>... params) {
            loader = new PlaylistLoader();

            return loader.loadPlaylists();
        }

        protected void showPlaylists(ArrayList<MediaItem> playlists) {
            // Set here, on the main thread that reads it in click handlers, as the list changes.
            playlistPairs = loader.getPlaylistPairs();

            // Zero rows keeps the loading text full size, now showing the empty message.
            int playlistsCount = playlists.size();

            // An empty result starts another load 5 s later, while this screen is still shown.
            if (playlistsCount == 0) {
                loadingText.setText("No Playlist to Display!");
                // Nothing loaded: try loading again in 5 s
                LoadRetry.later(MyPlaylistsFragment.this, loadingText, new Runnable() {
                    public void run() {
                        new PlaylistLoadTask().execute(new ArrayList[0]);
                    }
                });
            } else {
                playlistAdapter = new MediaListAdapter(getActivity(), playlists, R.layout.list_playlist, 4);
                playlistsList.setAdapter(playlistAdapter);
                // Hidden and shrunk to 0 by 0, then the list is brought to the front, so rows
                // receive touches again.
                loadingText.setVisibility(View.INVISIBLE);
                loadingText.setWidth(0);
                loadingText.setHeight(0);
                playlistsList.bringToFront();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs before every load, including retries and reloads after a create, and restores
            // the full-screen loading text. Any exception here, for example from getActivity()
            // returning null, is swallowed so the load still starts.
            try
            {
                loadingText.setVisibility(View.VISIBLE);
                int w = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                int h = getActivity().getWindowManager().getDefaultDisplay().getHeight();
                loadingText.setWidth(w);
                loadingText.setHeight(h);
            }
            catch (Exception exception)
            {
            }
        }


        @Override
        protected Object doInBackground(Object[] arguments) {
            // The cast holds because every caller passes new ArrayList[0].
            return loadPlaylists((ArrayList[]) arguments);
        }

        @Override
        protected void onPostExecute(Object response) {
            showPlaylists((ArrayList<MediaItem>) response);
        }
    }

    /**
     * Builds the header rows: title i is paired with drawable images[counter], and the drawable's
     * int id is stored as text via String.valueOf in the item's image field.
     */
    private ArrayList buildMenuItems() {
        ArrayList menuItems = new ArrayList();

        String[] titles = {"Add New Playlist"};

        int[] images = {R.drawable.add_playlist};

        int counter = 0;

        for (String title : titles) {
            MediaItem menuItem = new MediaItem("", title, "", false, String.valueOf(images[counter]), "", "");
            menuItems.add(menuItem);
        }
        return menuItems;
    }

    private void showCreatePlaylistDialog() {

        final Dialog dialog = new Dialog(getActivity());
        // Stored so a success reply can close this dialog; on error replies it stays open so the
        // name can be changed.
        addPlaylistDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_playlist);
        final TextView nameInput = (TextView) dialog.findViewById(R.id.txtplaylistname);
        Button okButton = (Button) dialog.findViewById(R.id.btnok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btncancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPlaylistName = nameInput.getText().toString();

                // Only the exact empty string is rejected; a name of spaces passes and is sent.
                if (newPlaylistName.equals("")) {

                    DialogHelper.showMessageDialog(getActivity(), "Please enter a valid playlist name.");

                } else {
                    progressDialog = DialogHelper.showProcessingDialog(getActivity(),
                            "Creating Playlist...");
                    // The task gets the field text read again rather than newPlaylistName.
                    new CreatePlaylistTask(nameInput.getText().toString()).execute(new String[0]);
                }

            }
        });
        dialog.show();

    }

    private class CreatePlaylistTask extends AsyncTask {

        private String playlistName;

        private CreatePlaylistTask(String newName) {
            playlistName = newName;
        }


        /**
         * URL-encodes the name as UTF-8, so "My Mix" becomes "My+Mix", and falls back to
         * Uri.encode on UnsupportedEncodingException. It then posts to the add_playlist URL and
         * returns the reply with all whitespace removed, or null.
         */
        protected String requestPlaylistCreation(String... params) {
            String encodedName="";
            try {
                encodedName=java.net.URLEncoder.encode(playlistName,"UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                encodedName= Uri.encode(playlistName);
                e.printStackTrace();
            } //encode


            // Member id and name travel in the query string; the post body is null.
            String url = AppConfig.baseUrl + "JSON/add_playlist.php?mem_id="+UserSession.memberId+"&name="+ encodedName;

            String response = HttpHelper.postRequest(url, null);

            if (response != null) {
                // Strips every whitespace character, so a reply of " 1\n" becomes "1" and matches
                // the checks in handleCreateResponse.
                return response.replaceAll("\\s","");
            }

            return response;
        }

        /**
         * Maps reply codes to messages: "0" or null asks to retry later, "-3" means the name
         * exists, "1" is success, and anything else gets the connection/name message.
         */
        protected void handleCreateResponse(String response) {

            // Dismissed first so that no branch below leaves the progress dialog showing.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (response != null) {
                Log.d("RESPONSE", response);

                if (response.equals("0")) {
                    final String errorMessage = "Sorry! Can't create playlist... try again later.";
                    DialogHelper.showMessageDialog(getActivity(), errorMessage);
                }
                else if(response.equals("-3"))
                {
                    final String errorMessage = "The playlist name already exists. please use another name.";
                    DialogHelper.showMessageDialog(getActivity(), errorMessage);
                }
                else if (response.equals("1")) {
                    // The response equals "1" here, so the split yields the single token "1".
                    String[] tokens = response.split("%%");
                    if (tokens != null) {
                        if(addPlaylistDialog!=null)
                        {
                            addPlaylistDialog.dismiss();
                        }
                        final String message = "playlist successfully created!";
                        DialogHelper.showMessageDialog(getActivity(), message);
                        // Reloading refreshes both the rows and playlistPairs, so the new playlist
                        // can be tapped.
                        new PlaylistLoadTask().execute(new ArrayList[0]);

                    }
                } else {
                    final String errorMessage = "Sorry! Can't create playlist... check your internet connection or the name you entered.";
                    DialogHelper.showMessageDialog(getActivity(), errorMessage);
                }

            } else {
                Log.d("RESPONSE", "NULL");

                final String errorMessage = "Sorry! Can't create playlist... try again later.";
                DialogHelper.showMessageDialog(getActivity(), errorMessage);
            }
        }


        @Override
        protected Object doInBackground(Object[] arguments) {
            return requestPlaylistCreation((String[]) arguments);
        }

        @Override
        protected void onPostExecute(Object response) {
            // Once the fragment is detached, getActivity() returns null, so the reply is dropped
            // instead of showing dialogs.
            if (!isAdded())
                return;
            handleCreateResponse((String) response);
        }

    }


}

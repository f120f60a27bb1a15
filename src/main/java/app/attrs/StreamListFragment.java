/*
 * Shows the user's saved streams and runs Google sign-in together with runtime permissions before
 * reporting the account to the host activity. onCreate builds a GoogleApiClient and starts
 * interactive sign-in under request 7; onViewCreated and every onConnected also try a silent
 * sign-in. On API 23+, whichever result arrives is checked against accountPermissions. If any are
 * missing, a dialog requests them with code 5, and onRequestPermissionsResult resumes with the
 * stored signInResult. The host must implement StreamCallback; it receives the account, taps,
 * deletions and button clicks, and pushes data back through showStreams and showLiveNotEnabled.
 */
package app.attrs;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.norvirex.streaming.CreateStreamCHChannelActivity;
import com.norvirex.streaming.R;
import com.norvirex.streaming.android.view.Button;
import com.norvirex.streaming.android.view.TextView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;

import app.adapter.BaseListAdapter;
import app.listener.RecyclerItemClickListener;
import app.logging.AppLogger;
import app.ui.AppUtils;
import app.ui.PrefsManager;
import app.ui.VideoData;

import java.util.ArrayList;
import java.util.List;

public class StreamListFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
  public static final String logTag = "StreamListFragment";
  public RecyclerView recyclerView;
  public View emptyView;
  public ProgressBar progressBar;
  public Button actionButton;
  public Button createStreamButton;
  public TextView titleView;
  public TextView detailView;
  /**
   * Built in onCreateView over streams; showStreams, updateEmptyView and the delete dialog all act
   * on it, so none of them can run before the view exists.
   */
  public SavedStreamAdapter streamAdapter;
  /**
   * Host activity, cast in onAttach; it supplies imageLoader and receives every user action and
   * sign-in outcome.
   */
  public StreamCallback callbacks;
  public ImageLoader imageLoader;
  public GoogleApiClient apiClient;
  /**
   * Latest result from either silent or interactive sign-in, kept so the permission callback can
   * finish sign-in once access is granted.
   */
  public GoogleSignInResult signInResult;
  /**
   * Becomes true only when a successful sign-in is reported and is never reset here. Once it is
   * true, the silent and interactive result paths stop calling handleSignInResult.
   */
  public boolean signInHandled;
  /**
   * Checked on API 23+ before any sign-in is reported, and requested as a whole with code 5 from
   * the permission dialogs.
   */
  public String[] accountPermissions = new String[] {
      Manifest.permission.GET_ACCOUNTS,
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.CAMERA,
      Manifest.permission.INTERNET
  };

  /**
   * accountPermissions without GET_ACCOUNTS. It is only used to choose which dialog text and image
   * to show, never requested on its own.
   */
  public String[] mediaPermissions = new String[] {
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.CAMERA,
      Manifest.permission.INTERNET
  };
  /**
   * Inserted into the combined permission message shown when media permissions are missing.
   */
  public String userName;

  /**
   * Initial list handed to the adapter; later data reaches the adapter through setNewData in
   * showStreams.
   */
  public List<VideoData> streams = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Asks for the email and an extra OAuth scope on top of default sign-in, so the user is
    // prompted for that scope during sign-in.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestScopes(new Scope("https://www.googleapis.com/auth/youtube.force-ssl"))
        .build();
    // This fragment listens for both connection and connection failure; onResume connects the
    // client and onPause disconnects it.
    apiClient = new GoogleApiClient.Builder(getActivity())
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();

    // The interactive sign-in intent is launched on every create, and its answer returns to
    // onActivityResult under request code 7.
    startSignIn();
    // The host intent's extras supply userName here and are forwarded unchanged to the
    // channel-creation screen when sign-in fails.
    Bundle bundle=getActivity().getIntent().getExtras();
    userName = bundle.getString("userName");

  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.list_fragment, container, false);
    recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
    emptyView = root.findViewById(R.id.viewEmpty);
    progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
    actionButton = (Button) root.findViewById(R.id.btnAction);
    createStreamButton = (Button) root.findViewById(R.id.btnCreateStream);
    titleView = (TextView) root.findViewById(R.id.tvTitle);
    detailView = (TextView) root.findViewById(R.id.tvDetail);

    LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    recyclerView.setLayoutManager(llm);
    // Row taps and resume taps open a stream through the host, but only while apiClient is
    // connected, so taps between onPause and the next connection do nothing.
    recyclerView.addOnItemTouchListener(new RecyclerItemClickListener() {
      @Override public void onItemChildClick(final BaseListAdapter adapter, final View view, final int position) {
        super.onItemChildClick(adapter, view, position);
        // Delete asks for confirmation first. On OK the item is read from the adapter and passed
        // with 2 to onDeleteConfirmed before removeItem, since removal shifts the later rows down.
        if (view.getId() == R.id.layDelete) {

          DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                  dialog.dismiss();
                  callbacks.onDeleteConfirmed((VideoData) adapter.getData().get(position), 2);
                  streamAdapter.removeItem(position);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  dialog.dismiss();
                  break;
              }
            }
          };
          AppUtils.showCustomAlertDialog(getActivity(), getString(R.string.delete_video),
              getString(R.string.are_you_sure_delete_video), getString(R.string.ok),
              getString(R.string.cancel), dialogClickListener, true);
        } else if (view.getId() == R.id.layResume) {
          if (apiClient.isConnected()) {
            callbacks.onStreamClicked((VideoData) adapter.getData().get(position));
          }
        }
      }

      @Override public void onItemClick(BaseListAdapter adapter, View view, int position) {
        if (apiClient.isConnected()) {
          callbacks.onStreamClicked((VideoData) adapter.getData().get(position));
        }
      }
    });

    // imageLoader was captured in onAttach, which runs before this, so the adapter receives the image
    // loader.
    streamAdapter = new SavedStreamAdapter(R.layout.raw_youtube_stream, streams, imageLoader);
    recyclerView.setAdapter(streamAdapter);
    // callbacks is null after onDetach, so both buttons check for it before calling back. The
    // change-channel label set by showLiveNotEnabled calls onChangeChannelClicked, as in the
    // upcoming tab.
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View view) {
        if (null != callbacks) {
          if (actionButton.getText().toString().equalsIgnoreCase(getString(R.string.btn_change_channel)))
            callbacks.onChangeChannelClicked();
          else
            callbacks.onCreateStreamClicked();
        }
      }
    });
    createStreamButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View view) {
        if (null != callbacks) {
          callbacks.onCreateStreamClicked();
        }
      }
    });

    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    trySilentSignIn();
  }

  /**
   * silentSignIn either holds a cached result at once or delivers it later through the callback.
   * Both branches then run the same check: on API 23+ without accountPermissions a dialog is shown
   * whose button requests them; otherwise handleSignInResult runs unless the account was already
   * reported.
   */
  public final void trySilentSignIn() {
    OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
    if (opr.isDone()) {
      AppLogger.debug(logTag + "Got cached sign-in");
      signInResult = opr.get();
      if (Build.VERSION.SDK_INT >= 23) {
        if (!AppUtils.hasPermissions(getActivity(), accountPermissions)) {

          View.OnClickListener permissionClickListener = new View.OnClickListener() {

            @Override public void onClick(final View view) {
              if (view.getId() == R.id.btnAction) {
                // Only the dialog's action button triggers the request; code 5 routes the user's
                // answer to onRequestPermissionsResult.
                requestPermissions(accountPermissions, 5);
              }
            }
          };
          // The dialog depends on what is missing. If any media permission is lacking, the
          // combined message with userName is shown. If only GET_ACCOUNTS is lacking, because the
          // media set is a subset of the account set, the contact-only message is shown.
          if (!AppUtils.hasPermissions(getActivity(), mediaPermissions)) {
            AppUtils.showNewAlertDialog(getActivity(), R.drawable.microphone_camera_files_contacts,
                getString(R.string.permission_title), getString(R.string.stream_contact_permission_msg, userName),
                getString(R.string.ok_allow),
                "", permissionClickListener, false);
          } else {
            AppUtils.showNewAlertDialog(getActivity(), R.drawable.contact_graphic,
                getString(R.string.permission_title), getString(R.string.stream_contact_msg), getString(R.string.ok_allow),
                "", permissionClickListener, false);
          }
          AppLogger.debug("gets sign in cred if");
        } else {
          AppLogger.debug("numis 1");
          if (!signInHandled) {
            handleSignInResult(signInResult);
          }
        }
      } else {
        AppLogger.debug("numis 2");
        if (!signInHandled) {
          handleSignInResult(signInResult);
        }
      }

    } else {
      // Runs once silent sign-in completes and repeats the cached-path logic with the delivered
      // result, storing it first so a later permission grant can use it.
      opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
        @Override
        public void onResult(GoogleSignInResult googleSignInResult) {
          signInResult = googleSignInResult;

          if (Build.VERSION.SDK_INT >= 23) {
            if (!AppUtils.hasPermissions(getActivity(), accountPermissions)) {

              View.OnClickListener permissionClickListener = new View.OnClickListener() {

                @Override public void onClick(final View view) {
                  if (view.getId() == R.id.btnAction) {
                    requestPermissions(accountPermissions, 5);
                  }
                }
              };
              AppLogger.debug("gets sign in cred else");
              if (!AppUtils.hasPermissions(getActivity(), mediaPermissions)) {
                AppUtils.showNewAlertDialog(getActivity(), R.drawable.microphone_camera_files_contacts,
                    getString(R.string.permission_title), getString(R.string.stream_contact_permission_msg, userName),
                    getString(R.string.ok_allow),
                    "", permissionClickListener, false);
              } else {
                AppUtils.showNewAlertDialog(getActivity(), R.drawable.contact_graphic,
                    getString(R.string.permission_title), getString(R.string.stream_contact_msg),
                    getString(R.string.ok_allow),
                    "", permissionClickListener, false);
              }
            } else {
              AppLogger.debug("numis 3");
              if (!signInHandled) {
                handleSignInResult(signInResult);
              }
            }
          } else {
            AppLogger.debug("numis 4");
            if (!signInHandled) {
              handleSignInResult(signInResult);
            }
          }
        }
      });
    }
  }

  /**
   * Request code 5 resumes sign-in with the stored signInResult when all four are granted. A denial
   * shows the denied toast.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    //resume tasks needing this permission
    switch (requestCode) {
      case 5:
        AppLogger.debug("permission granted " + grantResults.length);
        // The count confirms that all four requests were answered, and hasPermissions confirms
        // they were granted; the individual grantResults values are not read.
        if (grantResults.length == 4 && AppUtils.hasPermissions(getActivity(), accountPermissions)) {
          AppLogger.debug("numis 7");
          handleSignInResult(signInResult);
        } else {
          AppUtils.showToast("GET_ACCOUNTS Denied", getActivity());
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
  }

  /**
   * On success, onAccountSignedIn(email, 0) is called, on API 23+ only if all account permissions
   * are held. If they are not, nothing happens and signInHandled stays false so a later result can
   * retry. On failure, the channel number is reset and the host is replaced by the
   * channel-creation screen, except for a silent sign-in's SIGN_IN_REQUIRED (no user signed in
   * yet), which leaves it to the interactive sign-in started in onCreate.
   */
  public final void handleSignInResult(GoogleSignInResult result) {
    AppLogger.debug("handleSignInResult:" + result.isSuccess());
    if (result.isSuccess()) {
      GoogleSignInAccount acct = result.getSignInAccount();
      AppLogger.log("display name: " + acct.getDisplayName());
      String name = acct.getDisplayName();

      // imageUrl stays empty when the account has no photo; it and the display name are only
      // logged.
      String imageUrl = "";
      if (acct.getPhotoUrl() != null) {
        imageUrl = acct.getPhotoUrl().toString();
      }
      String email = acct.getEmail();
      if (Build.VERSION.SDK_INT >= 23) {
        if (AppUtils.hasPermissions(getActivity(), accountPermissions)) {
          signInHandled = true;
          callbacks.onAccountSignedIn(email, 0);
        }
      } else {
        signInHandled = true;
        callbacks.onAccountSignedIn(email, 0);
      }


      AppLogger.log("Name: " + name + ", email: " + email + ", Image: " + imageUrl);
    } else if (result.getStatus().getStatusCode() != CommonStatusCodes.SIGN_IN_REQUIRED) {
      // Resets pref_key_channel_number to 0, passes the host intent's extras to the
      // channel-creation activity, and finishes the host so navigating back does not return to it.
      PrefsManager.open(getActivity(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 0);
      startActivity(new Intent(getActivity(), CreateStreamCHChannelActivity.class).putExtras(getActivity().getIntent().getExtras()));
      getActivity().finish();

    }
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    // Throws when the host is not a StreamCallback, so any activity holding this fragment must
    // implement it.
    if (activity instanceof StreamCallback) {
      callbacks = (StreamCallback) activity;
    } else {
      throw new ClassCastException("Activity must implement callbacks.");
    }
    imageLoader = callbacks.getImageLoader();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so later button taps see null; imageLoader is dropped along with its source.
    callbacks = null;
    imageLoader = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // The client connects in onResume and disconnects here, so a connection exists only while the
    // fragment is resumed.
    apiClient.disconnect();
  }

  @Override
  public void onResume() {
    super.onResume();
    apiClient.connect();
  }

  @Override public void onConnected(final Bundle bundle) {
    // Rows are rebound on every connection and silent sign-in is tried again, so each resume that
    // reconnects reruns the sign-in and permission check.
    if (recyclerView.getAdapter() != null) {
      recyclerView.getAdapter().notifyDataSetChanged();
    }
    trySilentSignIn();
  }

  @Override
  public void onConnectionSuspended(final int cause) {
  }

  @Override public void onConnectionFailed(final ConnectionResult connectionResult) {
    // Only failures with a resolution are handled: a toast, a log line and the resolution launched
    // with request code 0. Failures without one produce no message.
    if (connectionResult.hasResolution()) {
      Toast.makeText(getActivity(), R.string.connection_to_google_play_failed, Toast.LENGTH_SHORT).show();
      AppLogger.logTagged(logTag, String.format("Connection to Play Services Failed, error: %d, reason: %s",
          connectionResult.getErrorCode(), connectionResult.toString()));
      try {
        connectionResult.startResolutionForResult(getActivity(), 0);
      } catch (IntentSender.SendIntentException e) {
        AppLogger.logTagged(logTag, e.toString());
      }
    }
  }

  /**
   * Show module live not enabled view.
   */
  public void showLiveNotEnabled() {

    // Returns early when the fragment is not added, since getString needs an attached fragment.
    if (!isAdded()) {
      return;
    }

    progressBar.setVisibility(View.GONE);
    emptyView.setVisibility(View.VISIBLE);
    titleView.setText(getString(R.string.title_live_not_enable));
    detailView.setText(getString(R.string.detail_live_not_enable));
    actionButton.setText(getString(R.string.btn_change_channel));
  }

  /**
   * Hides the loading view and refreshes the adapter with the given streams. If the data is null or
   * zero-length, emptyView is shown instead.
   *
   * @param streamlist streams to display
   */
  public void showStreams(List<VideoData> streamlist) {
    if (!isAdded()) {
      return;
    }

    progressBar.setVisibility(View.GONE);
    // The list reaches the adapter before the emptiness check, so the adapter also receives null
    // or empty input.
    streamAdapter.setNewData(streamlist);
    if (streamlist == null || streamlist.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      // createStreamButton is made visible only here and hidden only in updateEmptyView; the empty
      // branch here leaves its visibility as it was.
      createStreamButton.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
  }

  /**
   * Start sign in activity.
   */
  public final void startSignIn() {
    // The intent comes from apiClient, so the client must be built first, as onCreate does;
    // request code 7 pairs it with onActivityResult.
    Intent intent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
    startActivityForResult(intent, 7);
  }

  /**
   * Check if streamAdapter already have content and decide whether emptyView should be visible.
   */
  public void updateEmptyView() {
    // Acts only on an empty adapter; when the adapter has data, both views keep their current
    // visibility.
    if (streamAdapter.getData().size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      createStreamButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 7) {
      // Stored before branching so a later permission grant can finish sign-in with it. A failure
      // here, unlike in handleSignInResult, always resets the channel number and moves to the
      // channel-creation screen, whatever its status code.
      signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      AppLogger.debug("Auth result " + signInResult.isSuccess());
      AppLogger.debug("Auth result Status " + signInResult.getStatus());
      if (signInResult.isSuccess()) {

        if (Build.VERSION.SDK_INT >= 23) {
          if (!AppUtils.hasPermissions(getActivity(), accountPermissions)) {

            View.OnClickListener permissionClickListener = new View.OnClickListener() {

              @Override public void onClick(final View view) {
                if (view.getId() == R.id.btnAction) {
                  requestPermissions(accountPermissions, 5);
                }
              }
            };
            AppLogger.debug("On result");
            if (!AppUtils.hasPermissions(getActivity(), mediaPermissions)) {
              AppUtils.showNewAlertDialog(getActivity(), R.drawable.microphone_camera_files_contacts,
                  getString(R.string.permission_title), getString(R.string.stream_contact_permission_msg, userName),
                  getString(R.string.ok_allow),
                  "", permissionClickListener, false);
            } else {
              AppUtils.showNewAlertDialog(getActivity(), R.drawable.contact_graphic,
                  getString(R.string.permission_title), getString(R.string.stream_contact_msg),
                  getString(R.string.ok_allow),
                  "", permissionClickListener, false);
            }
          } else {
            AppLogger.debug("numis 5");
            if (!signInHandled) {
              handleSignInResult(signInResult);
            }
          }
        } else {
          AppLogger.debug("numis 6");
          if (!signInHandled) {
            handleSignInResult(signInResult);
          }
        }

      } else {
        PrefsManager.open(getActivity(), AppConstants.PREFS_NAME).putInt("pref_key_channel_number", 0);
        startActivity(new Intent(getActivity(), CreateStreamCHChannelActivity.class).putExtras(getActivity().getIntent().getExtras()));
        getActivity().finish();
      }
    }

  }
}

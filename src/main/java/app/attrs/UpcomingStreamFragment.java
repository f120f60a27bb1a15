/*
 * Shows a list of upcoming streams and hands every user action to the host activity through
 * StreamCallback. onAttach checks the host and stores it as the callback. onCreateView inflates
 * the list layout, fills the empty-state texts, builds the adapter over the streams list, and
 * installs listeners that forward row taps, delete confirmations and button presses to that
 * callback. The host later calls showStreams or showNotEnabledState to replace the spinner with
 * rows or with a message. onDetach clears the callback and the image loader again.
 */
package app.attrs;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.norvirex.streaming.R;
import com.norvirex.streaming.android.view.Button;
import com.norvirex.streaming.android.view.TextView;

import app.adapter.BaseListAdapter;
import app.listener.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

import app.logging.AppLogger;
import app.ui.AppUtils;
import app.ui.VideoData;

/**
 * Lists upcoming streams. The host activity must implement StreamCallback. The callback and
 * image loader exist only between onAttach and onDetach.
 */
public class UpcomingStreamFragment extends Fragment {

  /**
   * These view references are assigned in onCreateView and stay null until the layout has been
   * inflated.
   */
  public RecyclerView streamList;
  public View emptyView;
  public ProgressBar progressBar;
  public Button actionButton;
  public Button createStreamButton;
  public TextView titleText;
  public TextView detailText;

  /**
   * Built in onCreateView with the streams list passed in as its first data.
   */
  public SavedStreamAdapter adapter;
  /**
   * Starts empty; showStreams gives new data to the adapter through setNewData and never fills
   * this list itself.
   */
  public List<VideoData> streams = new ArrayList<>();


  public StreamCallback callbacks;
  public ImageLoader imageLoader;
  public String[] permissions = {
      Manifest.permission.GET_ACCOUNTS,
      Manifest.permission.RECORD_AUDIO,
      Manifest.permission.CAMERA,
      Manifest.permission.INTERNET,
  };

  /**
   * Switches the empty view to the not-enabled message and relabels the action button with the
   * change-channel text, which the button's click listener then maps to onChangeChannelClicked. It
   * returns at once while the fragment is not added, because getString needs an attached host.
   */
  public void showNotEnabledState() {
    if (!isAdded()) return;
    progressBar.setVisibility(View.GONE);
    emptyView.setVisibility(View.VISIBLE);
    titleText.setText(getString(R.string.title_live_not_enable));
    detailText.setText(getString(R.string.detail_live_not_enable));
    actionButton.setText(getString(R.string.btn_change_channel));
  }

  /**
   * Passes the loaded list to the adapter, then picks what is shown. With 3 items the empty view
   * hides and the create button appears; with 0 items the empty view shows whatever texts it last
   * received. This call does not hide the create button. It does nothing while the fragment is not
   * added.
   */
  public void showStreams(List<VideoData> data) {
    if (!isAdded()) return;
    progressBar.setVisibility(View.GONE);
    AppLogger.debug("events size Upcomingis " + data.size());
    adapter.setNewData(data);
    if (data.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      createStreamButton.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Attaching fails with ClassCastException when the host does not implement StreamCallback, so
    // callbacks is only ever set to a StreamCallback.
    if (!(getActivity() instanceof StreamCallback)) {
      throw new ClassCastException("Activity must implement callbacks.");
    }
    callbacks = (StreamCallback) getActivity();
    // The image loader is taken in onAttach so it already exists when onCreateView builds the adapter
    // with it.
    imageLoader = callbacks.getImageLoader();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with attachToRoot false, because the fragment manager adds the returned view to the
    // container itself.
    View v = inflater.inflate(R.layout.list_fragment, container, false);
    streamList = v.findViewById(R.id.recyclerView);
    emptyView = v.findViewById(R.id.viewEmpty);
    progressBar = v.findViewById(R.id.progressBar);
    actionButton = v.findViewById(R.id.btnAction);
    createStreamButton = v.findViewById(R.id.btnCreateStream);
    titleText = v.findViewById(R.id.tvTitle);
    detailText = v.findViewById(R.id.tvDetail);
    // These are the default empty-state texts. showNotEnabledState may later overwrite the title,
    // the detail and the action label, while both buttons start with the same label.
    titleText.setText(getString(R.string.tv_title_upcoming_blak));
    detailText.setText(getString(R.string.tv_detail_upcoming_blak));
    actionButton.setText(getString(R.string.btn_schedule_strime));
    createStreamButton.setText(getString(R.string.btn_schedule_strime));

    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
    streamList.setLayoutManager(layoutManager);
    // Routes touches on the list: a child click on layDelete asks for confirmation, a child click
    // on layResume opens the stream, and a plain tap on a row opens it too.
    streamList.addOnItemTouchListener(new RecyclerItemClickListener() {
      @Override
      public void onItemChildClick(BaseListAdapter listAdapter, View view, int position) {
        super.onItemChildClick(listAdapter, view, position);
        if (view.getId() == R.id.layDelete) {

          DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  dialog.dismiss();
                  // The item is read before the row is removed from the adapter, so the callback
                  // receives the stream that the user confirmed.
                  callbacks.onDeleteConfirmed((VideoData) listAdapter.getData().get(position), 1);
                  adapter.removeItem(position);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  //No button clicked
                  dialog.dismiss();
                  break;
              }
            }
          };

          // The listener above acts only on BUTTON_POSITIVE and BUTTON_NEGATIVE, so any other
          // which value does nothing.
          AppUtils.showCustomAlertDialog(getActivity(), getString(R.string.delete_video),
              getString(R.string.are_you_sure_delete_video), getString(R.string.ok),
              getString(R.string.cancel), dialogClickListener, true);
        }

        else if (view.getId() == R.id.layResume) {
          callbacks.onStreamClicked((VideoData) listAdapter.getData().get(position));
        }
      }

      @Override
      public void onItemClick(BaseListAdapter listAdapter, View view, int position) {

        callbacks.onStreamClicked((VideoData) listAdapter.getData().get(position));
      }
    });
    // Created after onAttach has set imageLoader, with the fragment's streams list as its starting
    // data.
    adapter = new SavedStreamAdapter(R.layout.raw_youtube_stream, streams, imageLoader);
    streamList.setAdapter(adapter);

    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // callbacks becomes null after onDetach, so a click that arrives then does nothing.
        if (callbacks != null) {
          // The button's label picks the action: the change-channel text set by showNotEnabledState
          // calls onChangeChannelClicked, and any other label calls onScheduleStreamClicked.
          if (actionButton.getText().toString().equalsIgnoreCase(getString(R.string.btn_change_channel)))
            callbacks.onChangeChannelClicked();
          else
            callbacks.onScheduleStreamClicked();
        }
      }
    });

    // Unlike the action button, this one always asks for scheduling, whatever the empty-state
    // labels say.
    createStreamButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (callbacks != null) {
          callbacks.onScheduleStreamClicked();
        }
      }
    });


    return v;
  }

  /**
   * When the adapter holds no rows, it shows the empty view and hides the create button; while
   * rows remain it changes nothing.
   */
  public void updateEmptyState() {
    if (adapter.getData().size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      createStreamButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the references taken in onAttach; both button listeners check callbacks for null
    // before using it.
    callbacks = null;
    imageLoader= null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}

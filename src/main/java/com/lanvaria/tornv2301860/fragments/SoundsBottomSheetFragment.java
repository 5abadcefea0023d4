/*
 * Shows a bottom sheet that lets the user pick the sound for the notification at the row position
 * passed to newInstance. onCreateView resolves that position to the shared NotificationModel and
 * creates the API and channel helpers. The onActivityResult handler uses those later, so it
 * depends on onCreateView having run first. A normal pick sets soundEnum, tells the host activity,
 * updates the channel and the server, and dismisses. Choosing the custom entry opens the system
 * content picker and leaves the sheet open, and the chosen audio URI is applied when the picker
 * result comes back.
 */
package com.lanvaria.tornv2301860.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lanvaria.tornv2301860.R;
import com.lanvaria.tornv2301860.adapters.NotificationsSettingListAdapter;
import com.lanvaria.tornv2301860.enums.TornSounds;
import com.lanvaria.tornv2301860.model.NotificationViewModel;
import com.lanvaria.tornv2301860.models.NotificationModel;
import com.lanvaria.tornv2301860.services.APIService;
import com.lanvaria.tornv2301860.services.NotificationConfigurationService;
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SoundsBottomSheetFragment extends BottomSheetDialogFragment {

    private static final String ITEM_POSITION = "item_position";
    private static final String CUSTOM_ITEM = "custom";
    /**
     * The same values as Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0).
     */
    private static final int RESULT_CODE_OK = -1;
    private static final int RESULT_CODE_CANCEL = 0;
    private static final int CHOOSE_CUSTOM_SOUND_CODE = 1010;
    private static final String TAG = "SoundsBottomSheetFragme";
    private APIService apiService;
    private NotificationsChannelUtils channelUtils;
    private NotificationModel notificationModel;

    /**
     * The position goes into the fragment arguments, so it is still available after the framework
     * recreates the fragment.
     */
    public static SoundsBottomSheetFragment newInstance(int position) {
        final SoundsBottomSheetFragment fragment = new SoundsBottomSheetFragment();
        final Bundle args = new Bundle();
        args.putInt(ITEM_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel or empty data, nothing is pushed. The model keeps the custom soundEnum set at
        // click time, together with its earlier soundUri.
        if (requestCode == CHOOSE_CUSTOM_SOUND_CODE) {
            Log.d(TAG, "onActivityResult: " + resultCode);
            if (resultCode == RESULT_CODE_OK && data != null) {
                // Throws NullPointerException if the returned intent carries no URI.
                notificationModel.soundUri = Objects.requireNonNull(data.getData()).toString();
                channelUtils.updateChannel(notificationModel);
                apiService.updateChannel(notificationModel);
                // Plays the chosen sound once as a preview before the sheet closes.
                new NotificationViewModel(requireContext()).playSound(notificationModel.soundEnum, notificationModel.soundUri);
                dismiss();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sounds_bottom_sheet, container, false);
        final TornSounds[] sounds = TornSounds.values();
        apiService = new APIService(requireContext());
        channelUtils = new NotificationsChannelUtils(requireContext());
        List<NotificationModel> allNotificationModels = NotificationConfigurationService.getInstance(requireContext().getApplicationContext())
                .getNotificationConfigurationList().getNotificationConfigurationList();
        // Throws if arguments are missing. newInstance always sets them, and a missing key falls
        // back to index 0.
        notificationModel = allNotificationModels.get(Objects.requireNonNull(getArguments()).getInt(ITEM_POSITION, 0));
        ListView listView = view.findViewById(R.id.sound_list);
        // Rows map to sounds[position], so prepareSoundItems must list entries in
        // TornSounds.values() order.
        final List<String> list = new NotificationViewModel(requireContext()).prepareSoundItems();
        listView.setAdapter(new ArrayAdapter(requireActivity(), R.layout.sound_bottom_sheet_item, list));
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // Rows are matched to TornSounds by index, and the custom entry is recognised by its
            // resource name.
            if (sounds[position].getResourceName().equals(CUSTOM_ITEM)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                // The sheet is not dismissed here, so it stays attached to receive
                // CHOOSE_CUSTOM_SOUND_CODE in onActivityResult.
                startActivityForResult(intent, CHOOSE_CUSTOM_SOUND_CODE);
                notificationModel.soundEnum = sounds[position];
                FragmentActivity activity = getActivity();
                if (activity instanceof NotificationsSettingListAdapter.ItemSettingsCallback) {
                    ((NotificationsSettingListAdapter.ItemSettingsCallback) activity).updateItemSound(notificationModel);
                }
                // Skips the channel and server update below. On this path those happen only after
                // a successful pick.
                return;
            }
            notificationModel.soundEnum = sounds[position];
            FragmentActivity activity = getActivity();
            if (activity instanceof NotificationsSettingListAdapter.ItemSettingsCallback) {
                ((NotificationsSettingListAdapter.ItemSettingsCallback) activity).updateItemSound(notificationModel);
            }
            // Notification channels exist only from API 26, so on older versions the choice
            // reaches only the host callback and the shared model.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getContext() != null) {
                channelUtils.updateChannel(notificationModel);
                apiService.updateChannel(notificationModel);
            }
            // The sheet closes after every non-custom pick, whatever the API level.
            dismiss();
        });
        return view;
    }
}

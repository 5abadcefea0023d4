/*
 * Shows one row per NotificationModel with enable, silent and disable buttons and a sound picker
 * button, and pushes each change to the model, the host callback, the local notification channel
 * and the server. A state button click goes through updateSettings, which writes the new config
 * into the shared model, then rebinds the row so exactly one button shows as activated. The sound
 * button opens SoundsBottomSheetFragment with only the row position, and that sheet resolves the
 * position against NotificationConfigurationService's list rather than against items. For this
 * reason, items must have the same order as that list.
 */
package com.lanvaria.tornv2301860.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvaria.tornv2301860.R;
import com.lanvaria.tornv2301860.fragments.SoundsBottomSheetFragment;
import com.lanvaria.tornv2301860.models.NotificationModel;
import com.lanvaria.tornv2301860.services.APIService;
import com.lanvaria.tornv2301860.services.NotificationConfigurationService;
import com.lanvaria.tornv2301860.ui.AppActivity;
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils;

import java.util.List;

public class NotificationsSettingListAdapter extends RecyclerView.Adapter<NotificationsSettingListAdapter.TornSettingsViewHolder> {


    /**
     * Typed as AppActivity, not Context, because the adapter needs its fragment manager and
     * enableNotificationSetting.
     */
    private final AppActivity context;
    /**
     * Held by reference, so the config changes that updateSettings makes land in the caller's
     * models.
     */
    private final List<NotificationModel> items;
    /**
     * May be null; updateSettings checks it before calling.
     */
    private final ItemSettingsCallback itemSettingsCallback;
    private final NotificationsChannelUtils channelUtils;
    private final APIService apiService;

    public NotificationsSettingListAdapter(AppActivity context, List<NotificationModel> items, ItemSettingsCallback itemSettingsCallback) {
        this.context = context;
        this.items = items;
        this.itemSettingsCallback = itemSettingsCallback;
        this.channelUtils = new NotificationsChannelUtils(context);
        this.apiService = new APIService(context);
    }

    @NonNull
    @Override
    public TornSettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.notification_item, parent, false);
        return new TornSettingsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TornSettingsViewHolder holder, int position) {
        NotificationModel model = items.get(position);
        // View holders are reused, so all three buttons are cleared first; otherwise a recycled
        // row could show its old state next to the new one.
        refreshButtons(holder);
        holder.itemName.setText(model.name);
        holder.soundName.setText(model.soundEnum.getTitle());
        // A config value other than the three constants leaves all buttons inactive.
        switch (model.config) {
            case NotificationConfigurationService.DISABLE:
                holder.disableBtn.setActivated(true);
                break;
            case NotificationConfigurationService.ENABLE:
                holder.enableBtn.setActivated(true);
                break;
            case NotificationConfigurationService.SILENT:
                holder.silentBtn.setActivated(true);
                break;
        }

        // The listener captures the bind-time position, which is also the index the sheet looks up
        // in the configuration list.
        holder.soundBtn.setOnClickListener(view -> {
            SoundsBottomSheetFragment.newInstance(position)
                    .show(context.getSupportFragmentManager(), "sound_sheet");
            // show() commits the sheet asynchronously, so this rebinds the row before any sound is
            // picked; the new sound name appears only after a later rebind.
            notifyItemChanged(position);
        });
        holder.enableBtn.setOnClickListener(view -> {
            updateSettings(model, position, NotificationConfigurationService.ENABLE);
        });
        holder.silentBtn.setOnClickListener(view -> {
            updateSettings(model, position, NotificationConfigurationService.SILENT);
        });
        holder.disableBtn.setOnClickListener(view -> {
            updateSettings(model, position, NotificationConfigurationService.DISABLE);
        });
    }

    private void refreshButtons(TornSettingsViewHolder holder) {
        holder.enableBtn.setActivated(false);
        holder.silentBtn.setActivated(false);
        holder.disableBtn.setActivated(false);
    }

    private void updateSettings(NotificationModel model, int position, int configNum) {
        // The model is changed before notifyItemChanged, so the rebind at 279 reads the new config
        // and activates the matching button.
        model.config = configNum;
        if (itemSettingsCallback != null)
            itemSettingsCallback.updateItemConfig(model);
        notifyItemChanged(position);
        channelUtils.updateChannel(model);
        apiService.updateChannel(model);
        context.enableNotificationSetting();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The sheet finds this interface by checking whether its activity implements it, so the host
     * activity is the usual implementer.
     */
    public interface ItemSettingsCallback {
        void updateItemConfig(NotificationModel model);

        void updateItemSound(NotificationModel model);
    }

    /**
     * Caches the row's child views once per inflated layout so binding does not repeat the view
     * lookups.
     */
    static class TornSettingsViewHolder extends RecyclerView.ViewHolder {
        private final View soundBtn, enableBtn, silentBtn, disableBtn;
        private final TextView soundName, itemName;

        private TornSettingsViewHolder(View view) {
            super(view);
            soundBtn = view.findViewById(R.id.notification_item_sound);
            enableBtn = view.findViewById(R.id.notification_item_enable);
            silentBtn = view.findViewById(R.id.notification_item_silent);
            disableBtn = view.findViewById(R.id.notification_item_disable);
            soundName = view.findViewById(R.id.notification_item_sound_name);
            itemName = view.findViewById(R.id.notification_item_name);
        }
    }
}

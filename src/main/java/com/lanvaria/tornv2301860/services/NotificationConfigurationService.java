/*
 * Holds, as a process-wide singleton, the list of notification settings parsed from JSON kept by
 * SettingsRepository. The first getInstance call reads the stored JSON once with Gson. When
 * nothing usable is stored, it fills the list with one NotificationModel per
 * DefaultNotificationsItems constant, in declaration order. Callers then read or change the list
 * through getNotificationConfigurationList, and the shown code never writes it back to storage.
 */
package com.lanvaria.tornv2301860.services;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository;
import com.lanvaria.tornv2301860.enums.TornSounds;
import com.lanvaria.tornv2301860.models.NotificationModel;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

public class NotificationConfigurationService {
  private static final String TAG = "NotificationConfigurati";
  /**
   * Config states carried by each DefaultNotificationsItems constant.
   */
  public static final int DISABLE = 0, ENABLE = 1, SILENT = 2;
  private final Context context;
  private static NotificationConfigurationService notificationConfigurationService;
  private NotificationConfigurationList notificationConfigurationList;

  /**
   * Only the first caller's context is used, and later calls return the existing instance and
   * ignore their argument. synchronized keeps two threads from building two instances.
   */
  public static synchronized NotificationConfigurationService getInstance(Context context) {
    if (notificationConfigurationService == null) {
      notificationConfigurationService = new NotificationConfigurationService(context);
    }
    return notificationConfigurationService;
  }

  private NotificationConfigurationService(Context context) {
    // The application context is kept instead of the passed one, so the long-lived singleton does
    // not hold on to an Activity.
    this.context = context.getApplicationContext();
    SettingsRepository settingsRepository = new SettingsRepository(context);
    // Starting from null means that if reading or parsing throws below, the list stays null and
    // getNotificationConfigurationList returns null.
    this.notificationConfigurationList = null;
    parseNotificationConfigurationFromStorage(settingsRepository);
  }

  private void parseNotificationConfigurationFromStorage(SettingsRepository settingsRepository) {
    try {
      String json = settingsRepository.getSettings().getNotificationConfigurationList();

      Gson gson = new Gson();
      // Gson returns null for null or empty input, which the check below treats as having no
      // stored configuration.
      notificationConfigurationList = gson.fromJson(json, NotificationConfigurationList.class);

      if (notificationConfigurationList == null) {
        notificationConfigurationList = new NotificationConfigurationList();
        addDefaultNotificationConfiguration();
      }
    } catch (Exception e) {
      // Any failure, including malformed JSON, is reported to Sentry instead of being thrown, so
      // construction always completes.
      Sentry.captureException(e);
    }
  }

  public NotificationConfigurationList getNotificationConfigurationList() {
    return notificationConfigurationList;
  }

  private void addDefaultNotificationConfiguration() {

    for (DefaultNotificationsItems item : DefaultNotificationsItems.values()) {
      NotificationModel notificationModel = new NotificationModel(item);
      notificationConfigurationList.addItem(notificationModel);
    }
  }

  public static class NotificationConfigurationList {
    private final List<NotificationModel> notificationConfigurationList;

    public NotificationConfigurationList() {
      notificationConfigurationList = new ArrayList<>();
    }

    public int getListSize() {
      return notificationConfigurationList.size();
    }

    public NotificationModel getItem(int position) {
      return notificationConfigurationList.get(position);
    }

    public void addItem(NotificationModel notConModel) {
      notificationConfigurationList.add(notConModel);
    }

    /**
     * Returns the backing list itself, so changes made through it change this object.
     */
    public List<NotificationModel> getNotificationConfigurationList() {
      return notificationConfigurationList;
    }
  }

  public enum DefaultNotificationsItems {
    MESSAGE(1, "Message", ENABLE, TornSounds.DATA2),
    EVENT(2, "Event", ENABLE, TornSounds.CHIRP1),
    ENERGY(3, "Energy", ENABLE, TornSounds.SOFTBEEP2),
    NERVE(4, "Nerve", DISABLE, TornSounds.SOFTBEEP1),
    DRUG(5, "Drug", DISABLE, TornSounds.PLINK1),
    BOOSTER(6, "Booster", DISABLE, TornSounds.PLINK2),
    TRAVEL(7, "Travel", SILENT, TornSounds.DOUBLE2),
    EDUCATION(8, "Education", SILENT, TornSounds.WARBLE1),
    CHAIN(9, "Chain", ENABLE, TornSounds.CHIRP1);

    public final int id;
    public final String name;
    public final TornSounds soundEnum;
    /**
     * config is not final and enum constants are shared, so a change to it is seen by every later
     * reader in the process.
     */
    public int config;

    DefaultNotificationsItems(int id, String name, int config, TornSounds soundEnum
    ) {
      this.id = id;
      this.name = name;
      this.config = config;
      this.soundEnum = soundEnum;
    }
  }

  private void updateItem(Activity context, View item, int view, int bckground) {
    View flItem = item.findViewById(view);
    flItem.setBackgroundTintList(context.getResources().getColorStateList(bckground));
  }

  public void updateSettingsStyles(Activity context) {
  }
}

/*
 * Runs the keyboard's settings screen. The activity inflates a layout that holds a progress bar, a
 * try-out text field and a button, and on first creation adds SettingsFragment into the settings
 * container. The fragment inflates the preference XML, then creates the analytics and database
 * helpers and routes preference clicks by key to sharing, phrase import and export, premium and
 * link actions, logging an analytics event in most branches. A shared-preference listener is
 * registered at creation and on resume and removed on stop; it reacts only to the theme key.
 * MyApplication.isPremium decides whether paid actions run or open PremiumActivity instead.
 */
package com.dralanor.lazyboard.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.dralanor.lazyboard.CustomViews.CustomEditText;
import com.dralanor.lazyboard.MyApplication;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import unnamed.AccessibilityTimeouts;
import unnamed.BarCallback;
import unnamed.BarRecord;
import unnamed.BaseActivity;
import unnamed.BasePreferenceFragment;
import unnamed.ContextHolder;
import unnamed.DatabaseHelper;
import unnamed.DialogBuilder;
import unnamed.DialogClickListener;
import unnamed.DialogParams;
import unnamed.EditTextListener;
import unnamed.ErrorUtils;
import unnamed.EventHelper;
import unnamed.FileUtils;
import unnamed.FragmentLauncher;
import unnamed.FragmentStack;
import unnamed.FragmentTransactionRecord;
import unnamed.KotlinChecks;
import unnamed.MessageBar;
import unnamed.ObjectSlots;
import unnamed.Permissions;
import unnamed.PhraseExporter;
import unnamed.PlanType;
import unnamed.PreferenceStore;
import unnamed.PreferenceXmlInflater;
import unnamed.SettingsClickListener;
import unnamed.StringUtils;
import unnamed.ViewClickListener;
import unnamed.ViewLookup;

/**
 * The activity is its own EditTextListener: onCreateView passes this to the try-out field through
 * setListener, so callbacks from that field arrive here.
 */
public final class SettingsActivity extends BaseActivity implements EditTextListener {

  public boolean isActive;
  /**
   * Filled once in onCreateView after all four required child views are found; read through
   * getBinding, which throws while it is still null.
   */
  public ObjectSlots binding;
  /**
   * Both widget fields are read back from binding slots second and fourth in onCreateView and must
   * be set before the click listener is attached, or throwUninitialized fires.
   */
  public CustomEditText tryOutEditText;
  public FloatingActionButton tryOutImageButton;

  /**
   * Preference screen for the settings activity. It handles clicks on known preference keys and
   * listens for shared-preference changes from onCreatePreferences or onResume until onStop. Most
   * branches need firebaseAnalytics, which is set only when a context is present at creation; if it
   * is missing, the click throws through KotlinChecks.throwUninitialized.
   */
  public static final class SettingsFragment extends BasePreferenceFragment implements
      SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int NO_REQUEST = 0;
    /**
     * Passed with the permissions array to requestPermissions on the pre-29 phrase-share path, so
     * the permission result for that request arrives under this code.
     */
    public final int permissionRequestCode = 1;
    /**
     * Both storage permissions are requested together in one call, even though only the write
     * permission is checked before asking.
     */
    public final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Every click branch except delete_all_keys reads this before doing its work.
     */
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Created alongside firebaseAnalytics; the phrase export and share paths call
     * getReadableDatabase on it with no null check, so they depend on that setup having run.
     */
    public DatabaseHelper databaseHelper;

    /**
     * Builds the root screen from root_preferences, applies any pending editor once, optionally
     * narrows to the nested screen named by rootKey, installs it as the manager's screen,
     * registers the change listener, and then sets up analytics, the database helper, the about
     * title and the premium category.
     */
    @Override
    public void onCreatePreferences(String rootKey) {
      PreferenceStore manager = this.preferenceManager;
      // Depends on the base fragment's onCreate having created preferenceManager; calling this
      // earlier fails fast instead of dereferencing null later.
      if (manager == null) {
        throw new RuntimeException("This should be called after super.onCreate.");
      }
      Context inflateContext = requireContext();
      // The flag stays set for the whole inflate-and-attach step and is cleared only after the
      // editor, if any, has been applied once at the end of that step.
      manager.noCommit = true;
      PreferenceXmlInflater xmlInflater = new PreferenceXmlInflater(inflateContext, manager);
      XmlResourceParser xml = inflateContext.getResources().getXml(com.dralanor.lazyboard.R.xml.root_preferences);
      PreferenceGroup inflatedGroup;
      // The finally block closes the XML parser even when inflation throws, so the resource parser
      // is released on both paths.
      try {
        inflatedGroup = xmlInflater.inflate(xml);
      } finally {
        xml.close();
      }
      PreferenceScreen inflatedScreen = (PreferenceScreen) inflatedGroup;
      Preference rootPreference = inflatedScreen;
      rootPreference.m(manager);
      SharedPreferences.Editor editor = manager.editor;
      if (editor != null) {
        editor.apply();
      }
      manager.noCommit = false;
      // With a rootKey, the nested preference with that key becomes the root. If it is missing or
      // is not a PreferenceScreen, reject is called and the method returns early, skipping
      // listener registration and the analytics and database setup below.
      if (rootKey != null) {
        rootPreference = inflatedScreen.findPreference(rootKey);
        if (!(rootPreference instanceof PreferenceScreen)) {
          ErrorUtils.reject(StringUtils.concat("Preference object with key ", rootKey, " is not a PreferenceScreen"));
          return;
        }
      }
      PreferenceScreen rootScreen = (PreferenceScreen) rootPreference;
      PreferenceStore currentManager = this.preferenceManager;
      PreferenceGroup currentScreen = currentManager.preferenceScreen;
      // Replaces the manager's screen only when it differs from the one already installed, so a
      // repeated call with the same screen leaves the manager and handler untouched.
      if (rootScreen != currentScreen) {
        if (currentScreen != null) {
          currentScreen.q();
        }
        currentManager.preferenceScreen = rootScreen;
        havePreferences = true;
        // Before the fragment is initialized, no message is posted; the new screen is only stored
        // and havePreferences is set.
        if (initialized) {
          Handler bindHandler = this.handler;
          // post the list binding once
          if (!bindHandler.hasMessages(1)) {
            bindHandler.obtainMessage(1).sendToTarget();
          }
        }
      }

      SharedPreferences sharedPreferences;

      // When the screen's l field is null, no SharedPreferences is obtained and the change
      // listener is not registered here; onResume repeats the same check.
      if (preferenceManager.preferenceScreen.l == null) {
        sharedPreferences = null;
      } else {
        sharedPreferences = preferenceManager.preferenceScreen.l.getSharedPreferences();
      }
      if (sharedPreferences != null) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
      }

      // Without an attached context, this block is skipped: firebaseAnalytics and databaseHelper
      // stay null, and later clicks that need them throw.
      if (getContext() != null) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
        this.firebaseAnalytics = firebaseAnalytics;
        this.databaseHelper = new DatabaseHelper(requireContext());
        PreferenceGroup preferenceGroup = this.preferenceManager.preferenceScreen;
        // The category is looked up only when a screen is installed; a missing lazyboardTitle key
        // leaves the title untouched. The title joins the about and app-name strings with " · "
        // and then appends the fixed suffix from the literal.
        PreferenceCategory preferenceCategory = preferenceGroup != null
            ? (PreferenceCategory) preferenceGroup.findPreference("lazyboardTitle")
            : null;
        if (preferenceCategory != null) {
          preferenceCategory.A(
              getString(com.dralanor.lazyboard.R.string.settings_about) + " · " + getString(
                  com.dralanor.lazyboard.R.string.lazyboard) + " 2.7.28 (222)");
        }
        updatePremiumCategory();
      }
    }

    /**
     * Returns true for every handled key, including branches that only open the premium screen;
     * unknown keys leave returnValue false. Most branches log an event first and throw through
     * throwUninitialized when analytics were never set up.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
      String key = preference.u;
      // A null key becomes the empty string because a switch on a null String throws
      // NullPointerException; the empty key matches no case and returns false.
      if (key == null) {
        key = "";
      }

      boolean returnValue = false;

      switch (key) {
        // Premium users get a copy of the database file in the external files directory, which is
        // then offered through a share chooser. Other users log an upsell event and are sent to
        // PremiumActivity.
        case "share_dp":
          if (MyApplication.isPremium) {
            EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
            FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
            if (firebaseAnalytics != null) {
              eventLogger.logEvent(firebaseAnalytics, "share_db_android", new HashMap());
              Context context = requireContext();
              // The source path comes from the database helper's name resolved through
              // getDatabasePath, so it points at the app's live database file.
              File databaseFile = new File(
                  context.getDatabasePath(this.databaseHelper != null
                      ? this.databaseHelper.getDatabaseName() : null).getPath());
              File externalFilesDir = context.getExternalFilesDir(null);
              // Copies only when the external files directory exists. An IOException is reported
              // in a short toast, and execution still continues to the share step below.
              if (externalFilesDir != null && externalFilesDir.exists()) {
                StringBuilder sb = new StringBuilder();
                sb.append(externalFilesDir.getPath());
                sb.append('/');
                sb.append(this.databaseHelper != null
                    ? this.databaseHelper.getDatabaseName() : null);
                String destinationPath = sb.toString();

                try {
                  // lets the IOException be caught, the copy helper does not declare it
                  if (false) {
                    throw (IOException) null;
                  }
                  FileUtils.copyTo(databaseFile, new File(destinationPath));
                } catch (IOException e) {
                  Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                  e.printStackTrace();
                }
              }
              // Rebuilds the same destination path, for example "/ext/files" plus "/" plus
              // "phrases.db" gives "/ext/files/phrases.db". The file is shared only if it exists;
              // otherwise the branch returns true without sharing.
              Context context1 = requireContext();
              File externalFilesDir1 = context1.getExternalFilesDir(null);
              if (externalFilesDir1 != null && externalFilesDir1.exists()) {
                StringBuilder sb = new StringBuilder();
                sb.append(externalFilesDir1.getPath());
                sb.append('/');
                sb.append(this.databaseHelper != null
                    ? this.databaseHelper.getDatabaseName() : null);
                String destinationPath = sb.toString();
                File sourceFile = new File(destinationPath);
                if (sourceFile.exists()) {
                  Uri fileUri = FileProvider.getUriForFile(requireContext(),
                      "com.example.keyboard.provider", sourceFile);
                  Intent shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("application/octet-stream");
                  shareIntent.putExtra("android.intent.extra.STREAM", fileUri);
                  // The read grant lets the chosen app read the content URI.
                  shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  Intent chooser = Intent.createChooser(shareIntent, "Share Database File");

                  // The chooser starts only if some activity resolves it, and any exception from
                  // starting it is swallowed; the click still counts as handled.
                  try {
                    if (chooser.resolveActivity(context1.getPackageManager()) != null) {
                      context1.startActivity(chooser, null);
                    }
                  } catch (Exception e) {
                    // ignored
                  }
                  return true;
                }
              }
              return true;
            }
            // If throwUninitialized returns, throw null raises a NullPointerException, so this
            // branch never falls through to the next case.
            KotlinChecks.throwUninitialized("firebaseAnalytics");
            throw null;
          } else {
            EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
            FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
            if (firebaseAnalytics != null) {
              eventLogger.logEvent(firebaseAnalytics, "get_premium_from_import",
                  new HashMap());
            } else {
              KotlinChecks.throwUninitialized("firebaseAnalytics");
              throw null;
            }
            openPremiumActivity();
            return true;
          }

        // Logs the share event, then exports the phrases and shares the resulting file for premium
        // users. Non-premium users log a second event and are sent to PremiumActivity.
        case "share_phrases_with_friends": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "share_phrases_android", new HashMap());
            if (MyApplication.isPremium) {
              // On API 29 and above, the export is shared with no runtime storage permission
              // check.
              if (Build.VERSION.SDK_INT >= 29) {
                PhraseExporter exporter = new PhraseExporter();
                Context context = requireContext();
                SQLiteOpenHelper dbHelper = this.databaseHelper;
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                this.sharePhrasesFile(exporter.export(context, database));
                return true;
              } else {
                // Below API 29 without write permission, a dialog is shown and both permissions
                // are requested in the same click. The method returns true without exporting, so
                // the user must tap again after granting.
                if (Permissions.checkSelfPermission(requireContext(), "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                  DialogBuilder builder = new DialogBuilder(requireContext());

                  ((DialogParams) builder.params).title = ((DialogParams) builder.params).context.getText(
                      com.dralanor.lazyboard.R.string.permission_required);
                  ((DialogParams) builder.params).message = ((DialogParams) builder.params).context.getText(
                      com.dralanor.lazyboard.R.string.file_access_permission);
                  String settingsText = getString(com.dralanor.lazyboard.R.string.go_to_settings);

                  builder.setPositiveButton(settingsText, new SettingsClickListener(this, 0));
                  builder.setNegativeButton(getString(com.dralanor.lazyboard.R.string.cancel), new DialogClickListener(4));
                  builder.create().show();

                  // Request the storage permissions
                  Permissions.requestPermissions(requireActivity(), this.permissions, this.permissionRequestCode);
                  return true;
                }
                // The granted path runs the same export-and-share steps as the API 29 branch.
                PhraseExporter exporter = new PhraseExporter();
                Context context = requireContext();
                SQLiteOpenHelper dbHelper = this.databaseHelper;
                SQLiteDatabase database = dbHelper.getReadableDatabase();
                this.sharePhrasesFile(exporter.export(context, database));
                return true;
              }
            }
            EventHelper premiumEventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
            FirebaseAnalytics premiumAnalytics = this.firebaseAnalytics;
            if (premiumAnalytics != null) {
              premiumEventLogger.logEvent(premiumAnalytics, "get_premium_from_export_share", new HashMap());
              openPremiumActivity();
              return true;
            }
            KotlinChecks.throwUninitialized("firebaseAnalytics");
            throw null;

          }
          // Reached only when firebaseAnalytics was null at the top of this case.
          KotlinChecks.throwUninitialized("firebaseAnalytics");
          throw null;
        }

        // Logs where the upsell came from, then opens PremiumActivity.
        case "get_premium": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "get_premium_from_settings",
                new HashMap());
            openPremiumActivity();
            return true;
          } else {
            KotlinChecks.throwUninitialized("firebaseAnalytics");
            throw null;
          }
        }

        // For premium users, this only shows an instructions dialog with a single OK button;
        // nothing is read or imported in this method. Non-premium users are sent to
        // PremiumActivity.
        case "import_phrases": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "import_phrases_android", new HashMap());
            if (MyApplication.isPremium) {
              DialogBuilder builder = new DialogBuilder(requireContext());
              String title = getString(com.dralanor.lazyboard.R.string.how_to_import_the_phrases);
              ((DialogParams) builder.params).title = title;
              ((DialogParams) builder.params).message = getString(com.dralanor.lazyboard.R.string.we_are_assuming_you_exported_the_phrases_file_or_you_get_it_from_your_friend);
              String okText = getString(com.dralanor.lazyboard.R.string.ok);

              builder.setPositiveButton(okText, new DialogClickListener(6));
              builder.create().show();
              return true;
            }
            EventHelper premiumEventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
            FirebaseAnalytics premiumAnalytics = this.firebaseAnalytics;
            if (premiumAnalytics != null) {
              premiumEventLogger.logEvent(premiumAnalytics, "get_premium_from_import", new HashMap());
              openPremiumActivity();
              return true;
            }
            KotlinChecks.throwUninitialized("firebaseAnalytics");
            throw null;
          }
          KotlinChecks.throwUninitialized("firebaseAnalytics");
          throw null;
        }

        // Premium users export the phrases to a file and see the resulting path in a message bar;
        // non-premium users are sent to PremiumActivity. A failed export shows an error toast.
        case "export_phrases": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "export_phrases_android", new HashMap());
            if (!MyApplication.isPremium) {
              EventHelper premiumEventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
              FirebaseAnalytics premiumAnalytics = this.firebaseAnalytics;
              if (premiumAnalytics != null) {
                premiumEventLogger.logEvent(premiumAnalytics, "get_premium_from_export_share", new HashMap());
                openPremiumActivity();
                return true;
              } else {
                KotlinChecks.throwUninitialized("firebaseAnalytics");
                throw null;
              }
            }
            PhraseExporter exporter = new PhraseExporter();
            Context context = requireContext();
            SQLiteOpenHelper dbHelper = this.databaseHelper;
            SQLiteDatabase database = dbHelper.getReadableDatabase();

            String pathOfExportedFile = exporter.export(context, database);

            // A zero-length path is treated as a failed export and skips to the error toast below.
            if (pathOfExportedFile.length() > 0) {

              // The fragment's context is cast to Activity, so this path requires the fragment to
              // be hosted directly in an activity.
              Activity hostActivity = (Activity) getContext();
              View contentView = hostActivity.findViewById(android.R.id.content);

              Context activity = getContext();
              String exportedTo = ((Activity) activity).getString(
                  com.dralanor.lazyboard.R.string.exported_to);
              String message = exportedTo + pathOfExportedFile;

              View view = contentView;
              ViewGroup parent = null;
              // Starts as -2 and is replaced only when the bar's requested duration differs from
              // -2.
              int duration = -2;

              // walk up to a coordinator layout or the content frame
              do {
                // The walk stops at the first CoordinatorLayout or at the FrameLayout whose id is
                // android.R.id.content. Other FrameLayouts are kept as a fallback while it climbs.
                // Because the walk starts at the view found by that same id, a FrameLayout there
                // ends the loop on the first pass.
                if (view instanceof CoordinatorLayout) {
                  parent = (ViewGroup) view;
                  break;
                }

                if (view instanceof FrameLayout) {
                  if (view.getId() == android.R.id.content) {
                    parent = (ViewGroup) view;
                    break;
                  }

                  parent = (ViewGroup) view;
                }

                if (view != null) {
                  ViewParent viewParent = view.getParent();
                  if (viewParent instanceof View) {
                    view = (View) viewParent;
                  } else {
                    view = null;
                  }
                }
              } while (view != null);

              // With no CoordinatorLayout or FrameLayout on the path, reject is called and the
              // click returns false, so no message is shown.
              if (parent == null) {
                ErrorUtils.reject(
                    "No suitable parent found from the given view. Please provide a valid view.");
                return false;
              }

              Context barContext = parent.getContext();
              LayoutInflater inflater = LayoutInflater.from(barContext);
              // Two theme attributes pick the bar layout: if both resolve to resource ids, the
              // mtrl include is inflated; if either is missing (-1), the design include is used.
              TypedArray a = barContext.obtainStyledAttributes(MessageBar.STYLE_ATTRS);
              int snackbarLayoutRes = a.getResourceId(0, -1);
              int actionLayoutRes = a.getResourceId(1, -1);
              a.recycle();
              com.google.android.material.snackbar.SnackbarContentLayout contentLayout =
                  (com.google.android.material.snackbar.SnackbarContentLayout) inflater.inflate(
                      snackbarLayoutRes != -1 && actionLayoutRes != -1
                          ?
                          com.dralanor.lazyboard.R.layout.mtrl_layout_snackbar_include
                          :
                          com.dralanor.lazyboard.R.layout.design_layout_snackbar_include,
                      parent, false);
              MessageBar snackbar = new MessageBar(barContext, parent, contentLayout, contentLayout);
              ((com.google.android.material.snackbar.SnackbarContentLayout) snackbar.view.getChildAt(
                  0)).getMessageView().setText(message);
              // Trace: the duration is set to -1, so at the next check -1 is not -2. On API 29 and
              // above it goes through recommendedTimeout with the bar's accessibility manager;
              // below 29, -1 is used as is.
              snackbar.duration = -1;
              // Queue the message with the shared manager
              ObjectSlots manager = ObjectSlots.instance();

              int requestedDuration = snackbar.duration;
              if (requestedDuration != -2) {
                if (Build.VERSION.SDK_INT >= 29) {
                  duration = AccessibilityTimeouts.recommendedTimeout(snackbar.accessibilityManager,
                      requestedDuration);
                } else {
                  duration = requestedDuration;
                }
              }

              // Runs under the manager's lock object. If this bar's callback is the current
              // record, its duration is updated and its pending timeout messages are removed and
              // scheduled again. Otherwise the queued record in second is updated or replaced.
              BarCallback callback = snackbar.callback;
              synchronized (manager.first) {
                if (manager.isCurrent(callback)) {
                  BarRecord currentRecord = (BarRecord) manager.fourth;
                  currentRecord.duration = duration;
                  Handler timeoutHandler = (Handler) manager.third;
                  timeoutHandler.removeCallbacksAndMessages(currentRecord);
                  manager.scheduleTimeout((BarRecord) manager.fourth);

                } else {
                  BarRecord nextRecord = (BarRecord) manager.second;
                  if (nextRecord != null && nextRecord.callbackRef.get() == callback) {
                    ((BarRecord) manager.second).duration = duration;
                  } else {
                    manager.second = new BarRecord(duration, callback);
                  }

                  BarRecord shownRecord = (BarRecord) manager.fourth;
                  // With no shown record, or when cancel returns false, the shown slot is cleared
                  // and showNext runs. When cancel returns true, the new record stays queued in
                  // second and the method falls through to return true.
                  if (shownRecord == null || !manager.cancel(shownRecord, 4)) {
                    manager.fourth = null;
                    manager.showNext();
                    return true;
                  }
                }
              }
              returnValue = true;
              return returnValue;
            }
            // Any empty export path ends here with a short error toast, and the click is still
            // reported as handled.
            Context errorContext = this.getContext();
            Context activityContext = this.getContext();
            Toast.makeText(errorContext,
                ((Activity) activityContext).getString(com.dralanor.lazyboard.R.string.there_is_an_error),
                Toast.LENGTH_SHORT).show();
            return true;
          }
          KotlinChecks.throwUninitialized("firebaseAnalytics");
          throw null;
        }

        // Logs the event and opens a fixed release-notes page through a VIEW intent.
        case "whats_new": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "whats_new_android", new HashMap());
            Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(
                    "https://notes.example/release-notes"));
            FragmentLauncher.startActivity(this, intent);
            return true;
          }
          KotlinChecks.throwUninitialized("firebaseAnalytics");
          throw null;
        }

        // Logs the event and opens the app's store listing page through a VIEW intent.
        case "rate_us": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "rate_us_android", new HashMap());
            Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(
                    "https://play.google.com/store/apps/details?id=com.example.keyboard"));
            FragmentLauncher.startActivity(this, intent);
            return true;
          }
          KotlinChecks.throwUninitialized("firebaseAnalytics");
          throw null;
        }

        // Builds a SENDTO mailto intent with a subject extra, wraps it in a chooser with no title,
        // and starts it.
        case "feedback": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "send_feedback_android", new HashMap());

            Intent intent = new Intent("android.intent.action.SENDTO",
                Uri.fromParts("mailto", "feedback@mail.example", null));
            intent.putExtra("android.intent.extra.SUBJECT", getString(com.dralanor.lazyboard.R.string.my_feedback));
            Intent chooser = Intent.createChooser(intent, null);
            FragmentLauncher.startActivity(this, chooser);
            return true;
          }
          KotlinChecks.throwUninitialized("firebaseAnalytics");
          throw null;
        }

        // Logs no event and needs no analytics. The click only shows a confirmation dialog;
        // nothing is deleted in this method, and the positive button is handed to
        // SettingsClickListener.
        case "delete_all_keys": {
          DialogBuilder builder = new DialogBuilder(requireContext());
          ((DialogParams) builder.params).iconId = android.R.drawable.ic_dialog_alert;
          ((DialogParams) builder.params).title = getString(com.dralanor.lazyboard.R.string.delete_all_keys);
          ((DialogParams) builder.params).message = getString(
              com.dralanor.lazyboard.R.string.are_you_sure_want_to_delete_all_keys);
          String yesText = getString(com.dralanor.lazyboard.R.string.yes);

          builder.setPositiveButton(yesText, new SettingsClickListener(this, 1));
          String noText = getString(com.dralanor.lazyboard.R.string.no);

          builder.setNegativeButton(noText, new DialogClickListener(5));
          builder.show();
          return true;
        }

        // Logs the event, then picks a native app link or a web page for the follow action.
        case "follow_lazyboard": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics;
          firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "follow_twitter_lazyboard_android",
                new HashMap());
            Intent followIntent;
            try {

              Intent intent;

              // getPackageInfo throws when the package named in the call is not installed, which
              // lands in the catch and switches to the web URL. With no host context, the check is
              // skipped and the native URI is used.
              Context hostContext = getContext();
              if (hostContext != null) {
                PackageManager packageManager = hostContext.getPackageManager();
                if (packageManager != null) {
                  packageManager.getPackageInfo("com.twitter.android", 0);
                }
              }

              int flags = Intent.FLAG_ACTIVITY_NEW_TASK;


              intent = new Intent("android.intent.action.VIEW",
                  Uri.parse("twitter://user?screen_name=sampleapp"))
                  .addFlags(flags);

              followIntent = intent;

            } catch (Exception e) {

              Uri uri = Uri.parse("https://twitter.com/sampleapp");

              followIntent = new Intent("android.intent.action.VIEW", uri);

            }
            FragmentLauncher.startActivity(this, followIntent);
            return true;
          } else {
            KotlinChecks.throwUninitialized("firebaseAnalytics");
            throw null;
          }
        }

        // putExtra and addFlags return the same Intent, so intent2 through intent5 are one object.
        // This is why the later setType and text extra on intent2 also reach the chooser built
        // from intent4.
        case "share_lazyboard": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "share_app_android", new HashMap());
            Context activity = getActivity();
            String shareSub = getString(com.dralanor.lazyboard.R.string.share_app);
            String text = getString(com.dralanor.lazyboard.R.string.check_out_LazyBoard_i_use_it_to_boost_my_typing_speed) + " https://play.google.com/store/apps/details?id=com.example.keyboard ";
            Intent intent2 = (new Intent()).setAction("android.intent.action.SEND");

            String CALLING_PACKAGE_EXTRA = "android.support.v4.app.EXTRA_CALLING_PACKAGE";

            Context context = activity;
            String packageName = activity.getPackageName();

            Intent intent3 = intent2.putExtra(
                "androidx.core.app.EXTRA_CALLING_PACKAGE", packageName);
            intent3.putExtra(CALLING_PACKAGE_EXTRA, context.getPackageName());
            Intent intent4 = intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            Activity callingActivity;
            // Climbs the ContextWrapper chain to the first Activity and adds its component name
            // under both extra keys. If no Activity is found, those two extras are left out.
            for (Context current = context; current
                instanceof ContextWrapper; current = ((ContextWrapper) current).getBaseContext()) {
              if (current instanceof Activity) {
                callingActivity = (Activity) current;
                ComponentName componentName = callingActivity.getComponentName();

                Intent intent5 = intent4.putExtra(
                    "androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
                intent5.putExtra(
                    "android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
                break;
              }
            }

            intent2.setType("text/plain");
            intent2.putExtra("android.intent.extra.TEXT", (CharSequence) text);
            intent2.setAction("android.intent.action.SEND");
            intent2.removeExtra("android.intent.extra.STREAM");
            intent2.setClipData(null);
            // This clears the read-URI grant. No stream or clip data is attached to this text
            // share.
            intent2.setFlags(intent2.getFlags() & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Started on the host activity with the chooser titled by the share_app string;
            // getActivity returning null would fail at getPackageName above.
            context.startActivity(
                Intent.createChooser(intent4, shareSub));
            return true;
          } else {
            KotlinChecks.throwUninitialized("firebaseAnalytics");
            throw null;
          }
        }

        // Logs the event and opens WebActivty in-app, passing the page address and the localized
        // title as the url and title extras.
        case "privacy_policy": {
          EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
          FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
          if (firebaseAnalytics != null) {
            eventLogger.logEvent(firebaseAnalytics, "privacy_policy_android", new HashMap());
            Intent intent = new Intent(requireContext(), WebActivty.class);
            intent.putExtra("url", "https://app.example/privacy-policy/");
            intent.putExtra("title", getString(com.dralanor.lazyboard.R.string.privacy_policy));
            FragmentLauncher.startActivity(this, intent);
            return true;
          }
          KotlinChecks.throwUninitialized("firebaseAnalytics");
          throw null;
        }
      }

      // Reached only for keys with no case above, so those clicks report false.
      return returnValue;
    }

    /**
     * Removes the change listener added in onCreatePreferences or onResume, using the same l field
     * null check, so no theme events are handled while the fragment is stopped.
     */
    @Override
    public void onStop() {
      super.superCalled = true;
      SharedPreferences sharedPreferences;

      if (this.preferenceManager.preferenceScreen.l == null) {
        sharedPreferences = null;
      } else {
        sharedPreferences = this.preferenceManager.preferenceScreen.l.getSharedPreferences();
      }

      if (sharedPreferences != null) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
      }
    }

    /**
     * updatePremiumCategory runs on every resume, so a premium state that changed while the screen
     * was away is shown when it returns.
     */
    @Override
    public void onResume() {
      super.superCalled = true;
      // The listener that onStop removed is registered again, under the same null check.
      if (this.preferenceManager.preferenceScreen.l != null
          && this.preferenceManager.preferenceScreen.l.getSharedPreferences() != null) {
        this.preferenceManager.preferenceScreen.l.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
      }
      this.updatePremiumCategory();
    }

    /**
     * Does nothing unless premium. Then it finds the unlock_premium category, passes a title
     * string to its A and strings to A and z of its first child. getPreference(0) requires the
     * category to have at least one child.
     */
    public void updatePremiumCategory() {
      if (MyApplication.isPremium) {
        PreferenceGroup preferenceGroup;
        if (this.preferenceManager.preferenceScreen == null) {
          preferenceGroup = null;
        } else {
          preferenceGroup = this.preferenceManager.preferenceScreen;
        }

        PreferenceCategory category;

        if (preferenceGroup == null) {
          category = null;
        } else {
          category = (PreferenceCategory) preferenceGroup.findPreference("unlock_premium");
        }
        if (category != null) {
          category.A(
              getString(com.dralanor.lazyboard.R.string.lazyboard_premium));
          category.getPreference(0).A(getString(com.dralanor.lazyboard.R.string.active));
          // Monthly, Yearly and Pro each pick their own plan string; any other plan value leaves z
          // uncalled. Non-premium state never reverts earlier changes here.
          if (MyApplication.premiumPlan == PlanType.Monthly) {
            category.getPreference(0).z(getString(com.dralanor.lazyboard.R.string.monthly_plan));
          } else if (MyApplication.premiumPlan == PlanType.Yearly) {
            category.getPreference(0).z(getString(com.dralanor.lazyboard.R.string.yearly_plan));
          } else if (MyApplication.premiumPlan == PlanType.Pro) {
            category.getPreference(0).z(getString(com.dralanor.lazyboard.R.string.lifetime_plan));
          }
        }

      }
    }

    /**
     * Starts PremiumActivity through FragmentLauncher, using the host activity as the intent's
     * context.
     */
    public void openPremiumActivity() {
      Context context = getActivity();
      Intent intent = new Intent(context, PremiumActivity.class);
      FragmentLauncher.startActivity(this, intent);
    }

    /**
     * Shares an exported phrases file with a subject and a three-part text: an instruction, the
     * store link and an import hint, joined by newlines. The file is attached as a content URI
     * from the FileProvider authority formed from the package name plus ".provider".
     */
    public void sharePhrasesFile(String pathOfExportedFile) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/*");
      // setFlags replaces any earlier flags, and the two addFlags calls then add to that value, so
      // the final set is the read grant plus clear-top and new-task. The intent is started
      // directly, with no chooser.
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      intent.putExtra("android.intent.extra.SUBJECT",
          getString(com.dralanor.lazyboard.R.string.sharing_lazyBoars_phrases));
      intent.putExtra("android.intent.extra.TEXT",
          getString(com.dralanor.lazyboard.R.string.to_import_azyboard_phrases_first_make_sure_you_downloaded_lazyboard) + "\n" +
              "https://play.google.com/store/apps/details?id=com.example.keyboard" + "\n" +
              getString(com.dralanor.lazyboard.R.string.then_click_on_the_file_and_select_lazyboard_to_import));
      intent.putExtra("android.intent.extra.STREAM",
          FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", new File(pathOfExportedFile)));
      FragmentLauncher.startActivity(this, intent);
    }

    /**
     * Reacts only to the app_theme key: it logs an event, then calls applyTheme on a new
     * EventHelper. Changes to any other key are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences, String key) {
      if (KotlinChecks.areEqual(key, "app_theme")) {
        EventHelper eventLogger = new EventHelper(new ContextHolder(requireContext(), 3));
        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics != null) {
          eventLogger.logEvent(firebaseAnalytics, "app_theme_settings", new HashMap());
          new EventHelper(new ContextHolder(requireContext(), 3)).applyTheme();
        } else {
          KotlinChecks.throwUninitialized("firebaseAnalytics");
          throw null;
        }
      }
    }

  }

  /**
   * Throws through throwUninitialized when called before onCreateView has filled binding.
   */
  public ObjectSlots getBinding() {
    ObjectSlots binding = this.binding;

    if (binding == null) {
      KotlinChecks.throwUninitialized("binding");
      throw null;
    }
    return binding;
  }

  /**
   * Adds SettingsFragment into the settings container only when bundle is null, so a recreated
   * activity does not add a second fragment on top of any restored one.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    if (bundle == null) {
      FragmentStack fm = getHostFragmentManager();
      FragmentTransactionRecord ft = new FragmentTransactionRecord(fm);
      ft.addOperation(com.dralanor.lazyboard.R.id.settings, new SettingsFragment(), null, 2);
      ft.commitInternal(false);
    }
  }

  /**
   * Checks the four required views in a fixed order: progress bar, settings frame, try-out field,
   * try-out button. The id variable tracks the current lookup, so the error names the first one
   * missing; for example, a missing try-out field reports tryOutEditText. After raise, the method
   * returns null.
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container) {
    View rootView = inflater.inflate(com.dralanor.lazyboard.R.layout.settings_activity, container, false);
    int id = com.dralanor.lazyboard.R.id.progressBar5;
    ProgressBar progressBar = (ProgressBar) ViewLookup.findChildViewById(rootView, id);
    if (progressBar != null) {
      id = com.dralanor.lazyboard.R.id.settings;
      if ((FrameLayout) ViewLookup.findChildViewById(rootView, id) != null) {
        id = com.dralanor.lazyboard.R.id.tryOutEditText;
        CustomEditText editText = (CustomEditText) ViewLookup.findChildViewById(rootView, id);
        if (editText != null) {
          id = com.dralanor.lazyboard.R.id.tryOutImageButton;
          FloatingActionButton imageButton = (FloatingActionButton) ViewLookup.findChildViewById(rootView, id);
          if (imageButton != null) {
            // The two widget fields are filled from slots second and fourth of the new binding,
            // not from the local lookups.
            this.binding = new ObjectSlots((RelativeLayout) rootView, progressBar, editText,
                imageButton);
            this.tryOutEditText = (CustomEditText) getBinding().second;
            this.tryOutImageButton = (FloatingActionButton) getBinding().fourth;
            CustomEditText editTextField = this.tryOutEditText;
            if (editTextField == null) {
              KotlinChecks.throwUninitialized("tryOutEditText");
              throw null;
            }
            editTextField.setListener(this);
            Context context = getHostContext();
            Context applicationContext;
            Object systemService;
            // With no host context or application context, the input method manager stays null and
            // is still passed to the button's click listener.
            if (context != null && (applicationContext = context.getApplicationContext()) != null) {
              systemService = applicationContext.getSystemService("input_method");
            } else {
              systemService = null;
            }
            InputMethodManager inputMethodManager = (InputMethodManager) systemService;
            FloatingActionButton imageButtonField = this.tryOutImageButton;
            if (imageButtonField == null) {
              KotlinChecks.throwUninitialized("tryOutImageButton");
              throw null;
            }
            imageButtonField.setOnClickListener(new ViewClickListener(this, 3, inputMethodManager));
            // The root layout returned here is read back from binding slot first.
            return (RelativeLayout) getBinding().first;
          }
        }
      }
    }

    ErrorUtils.raise("Missing required view with ID: ".concat(
        rootView.getResources().getResourceName(id)));
    return null;
  }

}

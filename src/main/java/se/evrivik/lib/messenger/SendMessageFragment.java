/*
 * Composes a message with an optional title, text, up to four image attachments and a picked
 * location, then posts it as a multipart form to the plugin's URL or to a default URL from
 * resources. The plugin supplied through PluginFragment provides hints, validations, feedback
 * requirements and extra post parameters. Its PendingCallbacks object carries the outcome:
 * PostMessageTask runs the HTTP POST off the main thread and hands its boolean result to
 * setSaveValue. Camera, gallery, location picker and targeted dialogs report back through
 * onActivityResult, matched by request code, and permission results arrive through the permission
 * callbacks. Attachments, location, the pending photo path and the send state are saved in the
 * instance state, so a recreated fragment restores them and re-registers its callback in onResume.
 */
package se.evrivik.lib.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.MediaHelper;
import se.evrivik.lib.common.RequestCodeRegistry;
import se.evrivik.lib.common.net.BaseRequestFactory;
import se.evrivik.lib.common.net.FilePart;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.net.MultipartBody;
import se.evrivik.lib.common.net.StringPart;
import se.evrivik.lib.geo.GeoPoint;
import se.evrivik.lib.geo.PickLocation;
import se.evrivik.lib.mfr.plugin.SendMessagePlugin;

/**
 * Fragment for sending message with optional images and location.
 */
public class SendMessageFragment extends PluginFragment<SendMessagePlugin> {
    /**
     * Request codes are looked up from RequestCodeRegistry by string key, each flow under its own
     * key. They are compared in onActivityResult and the permission callbacks to route each result
     * to the right branch.
     */
    private static final int requestPickLocation =
            RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.SendMessageFragment.PickLocation");
    private static final int requestModifyLocation =
            RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.SendMessageFragment.ModifyLocation");
    static final int requestFeedback =
            RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.SendMessageFragment.Feedback");
    static final int requestAttachmentType =
            RequestCodeRegistry.getRequestCode("se.evrivik.lib.mfr.SendMessageFragment.AttachmentType");
    private static final int requestCameraPermissions =
            RequestCodeRegistry.getRequestCode("se.evrivik.lib.SendMessageFragment.RequestCameraPermissions");
    static final int requestLocationPermission =
            RequestCodeRegistry.getRequestCode("se.evrivik.lib.SendMessageFragment.RequestLocationPermission");
    private static final int requestNewPhoto =
            RequestCodeRegistry.getRequestCode("se.evrivik.lib.SendMessageFragment.RequestNewPhoto");
    private static final int requestGalleryPhoto =
            RequestCodeRegistry.getRequestCode("se.evrivik.lib.SendMessageFragment.RequestGalleryPhoto");

    /**
     * Static, so it is shared by every instance for the life of the process. It is set once any
     * usage dialog passes shouldSkipUsage, and it is read for the EACH_LAUNCH_PER_TYPE condition.
     */
    private static boolean usageShownThisLaunch;
    /**
     * Usage keys whose dialog has been shown since the process started, read for
     * EACH_LAUNCH_PER_INSTANCE; this code only adds entries, never removes them.
     */
    private static HashSet<String> shownUsageKeys = new HashSet<>();

    /**
     * Filled by setupAttachmentCells with the four layout cells in layout order.
     * refreshAttachmentCells keeps images packed toward the front, so saved URIs can be restored
     * by index.
     */
    private final ArrayList<SendMessageAttachmentCell> attachmentCells = new ArrayList<>();

    private boolean showTitle;
    /**
     * True when the plugin requires some feedback type other than NONE. It makes the next button
     * stand in for send, and it routes sending through the settings screen.
     */
    private boolean hasSettings;
    /**
     * Plugin validations. The value under location_required, when present, is both the flag that
     * demands a location and the message shown when none is set.
     */
    private Map<String, String> pluginParams;

    private EditText titleField;
    private EditText messageField;
    private TextView locationView;
    private View sendButton;
    private ImageButton locationButton;
    private ImageButton cameraButton;
    private ImageButton attachButton;
    private View.OnClickListener deleteClickListener;
    private View.OnClickListener addClickListener;
    /**
     * Target file of a pending camera capture. It survives recreation through the saved PhotoPath,
     * so onActivityResult can still scan and attach it, and it is reset once the camera result
     * arrives.
     */
    private File photoFile;

    /**
     * Per-plugin preference key, built in onCreate from the plugin id.
     */
    private String usageKey;

    /**
     * Callback holder owned by the plugin. It stays null when onCreate found no plugin, and
     * onCreateView and onResume then do nothing.
     */
    SendMessagePlugin.PendingCallbacks sendListener;
    private GeoPoint currentLocation;

    /**
     * Send progress. onResume re-registers the plugin callback that matches this value, and the
     * value is saved in the instance state by name.
     */
    SendState sendState = SendState.IDLE;

    enum SendState {
        IDLE,
        SETTINGS,
        SENDING
    }

    /**
     * Posts the multipart body and reports a boolean to the plugin callbacks. As a static class it
     * holds only the callback holder and the URL, with no reference to the fragment.
     */
    private static class PostMessageTask extends AsyncTask<MultipartBody, Void, Boolean> {
        private final SendMessagePlugin.PendingCallbacks sendListener;
        private final String url;

        PostMessageTask(SendMessagePlugin.PendingCallbacks sendListenerEx, String url) {
            this.sendListener = sendListenerEx;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Returns true only when the status is 2xx and the JSON body has a success key. A 2xx body
         * with an error key, any other status, or any exception logs and returns false. Example:
         * status 201 with a success key gives true, while status 200 with only an error key gives
         * false.
         */
        @Override
        protected Boolean doInBackground(MultipartBody... params) {
            try {
                HttpRequestFactory requestFactory = new HttpRequestFactory();
                BaseRequestFactory.Executable req = requestFactory.createPostMultipart(Uri.parse(url), null, params[0]);
                String json = req.execute();
                int sc = req.getResponseCode();
                if (sc < 200 || sc >= 300) {
                    Logger.error("Received error (" + sc + ") when posting message.");
                } else {
                    JSONObject rootObject = new JSONObject(json);
                    // Only the presence of the key is checked; the value stored under success is
                    // not read.
                    if (rootObject.has("success")) {
                        Logger.info("Message POST succeeded");
                        return true;
                    } else if (rootObject.has("error")) {
                        Object v = rootObject.get("error");
                        Logger.info("Message POST error: " + v);
                    }
                }
            } catch (IOException e) {
                Logger.error("Could not send POST request", e);
            } catch (JSONException e) {
                Logger.error("Could not parse POST response", e);
            } catch (Exception e) {
                Logger.error("Could not send POST request", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread after doInBackground. The result goes to the callback holder
            // rather than straight to any view.
            sendListener.setSaveValue(success);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SendMessagePlugin plugin = getPlugin();
        // Without a plugin the fragment pops itself and returns early, leaving sendListener null
        // for the later lifecycle checks.
        if (plugin == null) {
            popBackStackIfNeeded();
            return;
        }
        sendListener = plugin.pendingCallbacks;
        String pluginId = plugin.getId();
        // Example: plugin id abc gives the key ending in InitialUsageShown.abc. This per-plugin
        // flag is separate from the global InitialUsageShown flag read in shouldSkipUsage.
        usageKey = "se.evrivik.lib.mfr.SendMessageFragment.InitialUsageShown." + pluginId;
        // Runs before any view exists; the dialog is shown through the activity's fragment
        // manager.
        showUsageDialog(true, plugin.getHelpText(), plugin.getShowCondition());
        Set<AppSettings.FeedbackType> feedbackTypes = plugin.getFeedbackRequirements().keySet();
        // && binds tighter than ||, so this means size > 1, or size > 0 without NONE. Examples:
        // only NONE gives false, a single other type gives true, NONE plus another type gives
        // true, and an empty set gives false.
        hasSettings = feedbackTypes.size() > 1 || feedbackTypes.size() > 0
                && !feedbackTypes.contains(AppSettings.FeedbackType.NONE);
        pluginParams = plugin.getValidations();
        showTitle = plugin.isWithTitle();

        if (savedInstanceState != null) {
            // Restores a capture still in progress when the fragment was recreated, so the camera
            // result can find its file.
            String photoPath = savedInstanceState.getString("se.evrivik.lib.mfr.SendMessageFragment.PhotoPath");
            if (photoPath != null) {
                photoFile = new File(photoPath);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Matches the early return in onCreate; returning null leaves the fragment without a view.
        if (sendListener == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.send_message_fragment, container, false);
        bindViews(v);
        bindClickListeners();
        // The cells must exist before saved URIs are restored into them by index.
        setupAttachmentCells(v);
        if (savedInstanceState != null) {
            ArrayList<String> attachmentUris = savedInstanceState
                    .getStringArrayList("se.evrivik.lib.mfr.SendMessageFragment.AttachmentUris");
            if (attachmentUris != null) {
                int c = attachmentUris.size();
                // Index i follows the compacted order written by onSaveInstanceState, at most one
                // URI per cell. Loaders are passed as null here.
                for (int i = 0; i < c; i++) {
                    Uri uri = Uri.parse(attachmentUris.get(i));
                    attachmentCells.get(i).setImage(uri, null);
                }
            }

            currentLocation = savedInstanceState.getParcelable("se.evrivik.lib.mfr.SendMessageFragment.CurrentLocation");
            // onSaveInstanceState always writes this key, so the stored name maps back to one of
            // the three states.
            sendState = SendState.valueOf(savedInstanceState
                    .getString("se.evrivik.lib.mfr.SendMessageFragment.SendState"));
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only cells with images are saved, in cell order. After refreshAttachmentCells those
        // cells are packed from the first one.
        if (hasAttachments()) {
            ArrayList<String> attachmentUris = new ArrayList<>();
            for (SendMessageAttachmentCell cell : attachmentCells) {
                if (cell.hasImage()) {
                    Uri uri = cell.getImageUri();
                    attachmentUris.add(uri.toString());
                }
            }
            outState.putStringArrayList("se.evrivik.lib.mfr.SendMessageFragment.AttachmentUris",
                    attachmentUris);
        }

        if (currentLocation != null) {
            outState.putParcelable("se.evrivik.lib.mfr.SendMessageFragment.CurrentLocation", currentLocation);
        }

        outState.putString("se.evrivik.lib.mfr.SendMessageFragment.SendState", sendState.name());

        // Saved only while a capture is pending, because onActivityResult resets photoFile.
        if (photoFile != null) {
            outState.putString("se.evrivik.lib.mfr.SendMessageFragment.PhotoPath", photoFile.getPath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sendListener == null) {
            return;
        }
        // Pan mode applies while this screen is shown; onPause switches the window back to resize.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        updateIcons();
        refreshAttachmentCells();
        // Re-registers the plugin callback that matches sendState, after icons and cells reflect
        // the restored data.
        attachSendListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The keyboard is hidden only while the field is still attached to a window, since a null
        // token means there is nothing to hide.
        if (messageField != null && messageField.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        }
        // a send result that comes while paused waits for onResume (attachSendListener)
        if (sendState == SendState.SENDING) {
            sendListener.clearSaveCallback();
        }
    }

    /**
     * SETTINGS registers a ShowCallback for the settings step and SENDING registers a SaveCallback
     * for the post result. IDLE registers nothing.
     */
    private void attachSendListener() {
        switch (sendState) {
            case SETTINGS:
                sendListener.setShowCallback(createSettingsListener());
                break;
            case SENDING:
                sendListener.setSaveCallback(createSendListener());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera result: on success the file is media-scanned and attached by its file URI.
        // photoFile is reset whatever the result.
        if (requestCode == requestNewPhoto) {
            if (resultCode == Activity.RESULT_OK) {
                MediaHelper.scanMediaFile(getActivity(), photoFile, MediaHelper.MediaKind.Image, null);
                addAttachment(Uri.fromFile(photoFile));
            }
            photoFile = null;
        } else if (requestCode == requestGalleryPhoto) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    ClipData clipData = null;
                    // ClipData exists only from API 16. When it is present only its first item is
                    // taken, so a multiple selection still adds one image.
                    if (Build.VERSION.SDK_INT >= 16) {
                        clipData = data.getClipData();
                    }
                    Uri uri;
                    if (clipData == null) {
                        uri = data.getData();
                    } else {
                        ClipData.Item item = clipData.getItemAt(0);
                        uri = item.getUri();
                    }
                    if (uri != null) {
                        addAttachment(uri);
                    }
                }
            }
        } else if (requestCode == requestPickLocation) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The picker returns the point as the intent data URI, with an optional
                    // Address extra. With no address, the coordinates are formatted into the
                    // location text instead.
                    currentLocation = new GeoPoint(data.getData());
                    String address = data.getStringExtra("Address");
                    if (TextUtils.isEmpty(address)) {
                        address = getString(R.string.send_message_location_description_coords_fmt, currentLocation
                                .getLatitude(), currentLocation.getLongitude());
                    }
                    locationView.setText(address);
                    updateIcons();
                }
            }
        } else if (requestCode == requestModifyLocation) {
            // Result of the location menu, dialog 7. OK reopens the picker at the current point
            // with the current text as Address, and any other result clears the location and its
            // icon highlight.
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = currentLocation.getGeoUri();
                Intent intent = new Intent(Intent.ACTION_PICK, uri, getActivity(), PickLocation.class);
                intent.putExtra("Address", locationView.getText().toString());
                startActivityForResult(intent, requestPickLocation);
            } else {
                currentLocation = null;
                locationView.setText(null);
                updateIcons();
            }
        } else if (requestCode == requestFeedback) {
            // Any result from the feedback request closes this screen.
            popBackStackIfNeeded();
        } else if (requestCode == requestAttachmentType) {
            if (resultCode == Activity.RESULT_OK) {
                // The extra defaults to true, so a result without it opens the gallery. False goes
                // through the camera permission request first.
                if (data.getBooleanExtra("se.evrivik.lib.mfr.SendMessageFragment.ResultAttachmentType", true)) {
                    pickImageFromGallery();
                } else {
                    requestPhotoPermissions();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void configureRationale(int permissionId, PermissionDelegate.DialogConfig config) {
        // Only location gets a custom rationale text; every other id falls back to the base class.
        if (permissionId == requestLocationPermission) {
            config.setTitleRes(R.string.send_message_location_permission_rationale_dialog_title);
            config.setMessageRes(R.string.send_message_location_permission_rationale_dialog_msg);
        } else {
            super.configureRationale(permissionId, config);
        }
    }

    @Override
    public void configureSettings(int permissionId, PermissionDelegate.DialogConfig config) {
        // Only the camera request gets a custom settings text; every other id falls back to the
        // base class.
        if (permissionId == requestCameraPermissions) {
            config.setTitleRes(R.string.send_message_camera_permissions_settings_dialog_title);
            config.setMessageRes(R.string.send_message_camera_permissions_settings_dialog_msg);
        } else {
            super.configureSettings(permissionId, config);
        }
    }

    @Override
    public void onPermissionsGranted(String[] perms, int requestCode) {
        if (requestCode == requestCameraPermissions) {
            // A camera grant starts the capture straight away, and a location grant opens the
            // picker.
            captureImage();
        } else if (requestCode == requestLocationPermission) {
            pickLocation();
        } else {
            super.onPermissionsGranted(perms, requestCode);
        }
    }

    @Override
    public void onPermissionsDenied(String[] perms, int requestCode) {
        if (requestCode == requestCameraPermissions) {
            Toast.makeText(getContext(),
                    R.string.send_message_camera_permissions_denied,
                    Toast.LENGTH_LONG)
                    .show();
        } else if (requestCode == requestLocationPermission) {
            // The picker opens for location whether the permission was granted or not. A denied
            // camera request only shows a toast.
            pickLocation();
        } else {
            super.onPermissionsDenied(perms, requestCode);
        }
    }

    private boolean hasLocation() {
        return currentLocation != null;
    }

    /**
     * Checks run in order. Empty content comes first, then a required location that is missing,
     * and each shows dialog 4 with its own message. If both pass, the settings step runs when
     * hasSettings is true, otherwise the send continues directly.
     */
    final void onSendPressed() {
        if (!hasContent()) {
            Bundle args = new Bundle();
            args.putString("se.evrivik.lib.mfr.SendMessageFragment.Message",
                    getString(R.string.send_message_send_no_input_dialog_msg));
            showDialogWithArgs(4, args);
        } else if (pluginParams != null && pluginParams.get("location_required") != null && !hasLocation()) {
            Bundle args = new Bundle();
            args.putString("se.evrivik.lib.mfr.SendMessageFragment.Message", pluginParams.get("location_required"));
            showDialogWithArgs(4, args);
        } else if (hasSettings) {
            // Both callbacks are cleared before navigating, so nothing from an earlier state stays
            // registered. onResume later registers the ShowCallback for SETTINGS.
            sendState = SendState.SETTINGS;
            sendListener.clearShowCallback();
            sendListener.clearSaveCallback();
            Bundle args = new Bundle();
            args.putInt("view_type", 2);
            args.putString("se.evrivik.lib.mfr.ChildHeaderFragment.Title", getString(R.string.send_message_settings_header));
            navigateTo(args);
        } else {
            // Without a settings step, the same kind of ShowCallback is created and called at once
            // with true.
            SendMessagePlugin.PendingCallbacks.ShowCallback listener = createSettingsListener();
            listener.onShow(true);
        }
    }

    private SendMessagePlugin.PendingCallbacks.SaveCallback createSendListener() {
        return new SendSaveCallback(this);
    }

    private SendMessagePlugin.PendingCallbacks.ShowCallback createSettingsListener() {
        return new SettingsShowCallback(this);
    }

    /**
     * Returns the folder for camera photos, or null after a toast when external storage is not
     * mounted or the folder cannot be created; captureImage stops on null. Above API 28 the
     * app-specific Pictures dir is used, otherwise the public Pictures dir, each with a subfolder
     * named by gallery_folder_name.
     */
    private File getAttachmentDir() {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Logger.info("External storage not ready: " + state);
            Toast.makeText(getContext(), R.string.send_message_attachments_no_external_storage, Toast.LENGTH_LONG).show();
            return null;
        }

        File dir;
        if (Build.VERSION.SDK_INT > 28) {
            dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        File result = new File(dir, getString(R.string.gallery_folder_name));
        if (!result.exists() && !result.mkdirs()) {
            Logger.warn("Failed creating attachment dir in external storage");
            Toast.makeText(getContext(), R.string.send_message_attachments_no_external_storage, Toast.LENGTH_LONG).show();
            return null;
        }

        return result;
    }

    /**
     * Packs images toward the front and shows cells up to and including the first empty one,
     * hiding the rest. Example with cells [A, empty, B, empty]: cell 1 takes B and its loader from
     * cell 2, cell 2 becomes the visible empty slot, and cell 3 is hidden.
     */
    final void refreshAttachmentCells() {
        boolean visible = true;
        int c = attachmentCells.size();
        for (int i = 0; i < c; i++) {
            SendMessageAttachmentCell cell = attachmentCells.get(i);
            int vis = !visible ? View.INVISIBLE : View.VISIBLE;
            cell.setVisibility(vis);
            if (visible) {
                if (!cell.hasImage()) {
                    SendMessageAttachmentCell next = findCellWithImageFrom(i + 1);
                    if (next != null) {
                        cell.setImage(next.getImageUri(), next.getImageLoader());
                        next.setImage(null, null);
                    }
                }
                // Once a cell stays empty, visible becomes false and remains false for every later
                // cell.
                visible = cell.hasImage();
            }
        }
    }

    private void bindViews(View root) {
        titleField = ((EditText) root.findViewById(MfrViewIds.title_field));
        // The title field is made visible only when the plugin asks for a title; otherwise its
        // visibility is left as the layout sets it.
        if (showTitle) {
            titleField.setVisibility(View.VISIBLE);
            titleField.setHint(getTitleHint());
        }

        messageField = ((EditText) root.findViewById(MfrViewIds.message_field));
        messageField.setHint(getMessageHint());

        locationView = ((TextView) root.findViewById(MfrViewIds.location));
        attachButton = ((ImageButton) root.findViewById(MfrViewIds.attachment_button));
        cameraButton = ((ImageButton) root.findViewById(MfrViewIds.camera_button));
        // Disabled on devices without a camera, so the camera path can only start from the
        // attachment menu there.
        cameraButton.setEnabled(MediaHelper.hasCamera(getActivity()));
        locationButton = ((ImageButton) root.findViewById(MfrViewIds.location_button));
        // With settings the next button stands in for send. Whichever button is chosen is made
        // visible and later gets the click forwarder.
        if (hasSettings) {
            sendButton = root.findViewById(MfrViewIds.next_button);
        } else {
            sendButton = root.findViewById(MfrViewIds.send_button);
        }
        sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the plugin hint, or the resource default when the plugin returns null; an empty string
     * is kept as is.
     */
    private String getTitleHint() {
        String hint = getPlugin().getTitleHint();
        if (hint == null) {
            hint = getString(R.string.send_message_title_hint);
        }
        return hint;
    }

    private String getMessageHint() {
        String hint = getPlugin().getHint();
        if (hint == null) {
            hint = getString(R.string.send_message_hint);
        }
        return hint;
    }

    private void bindClickListeners() {
        // The attach button and every cell's add control share the one listener returned by
        // getAddClickListener.
        attachButton.setOnClickListener(getAddClickListener());
        cameraButton.setOnClickListener(new CameraClickListener(this));
        locationButton.setOnClickListener(new LocationClickListener(this));
        sendButton.setOnClickListener(new ClickForwarder(this));
    }

    void showDialog(int id) {
        // -1 means no target fragment, so the dialog sends no result back.
        showDialogForResult(id, -1);
    }

    void showDialogForResult(int id, int reqCode) {
        Bundle args = new Bundle();
        showDialogFragment(id, reqCode, args);
    }

    private void showDialogWithArgs(int id, Bundle args) {
        showDialogFragment(id, -1, args);
    }

    /**
     * Stores the id in the arguments that SendMessageDialogFragment reads. This fragment is set as
     * target only when reqCode is not -1, which is how the location menu's result reaches
     * onActivityResult. The id-based tag lets dismissDialog find the dialog again.
     */
    private void showDialogFragment(int id, int reqCode, Bundle args) {
        args.putInt("se.evrivik.lib.mfr.SendMessageFragment.DialogId", id);
        SendMessageDialogFragment f = new SendMessageDialogFragment();
        f.setArguments(args);
        if (reqCode != -1) {
            f.setTargetFragment(this, reqCode);
        }
        f.show(getActivity().getSupportFragmentManager(), SendMessageDialogFragment.dialogTag(id));
    }

    void dismissDialog(int id) {
        FragmentManager m = getActivity().getSupportFragmentManager();
        // Looks the dialog up by the same id-based tag; nothing happens when no matching dialog is
        // attached.
        Fragment f = m.findFragmentByTag(SendMessageDialogFragment.dialogTag(id));
        if (f instanceof SendMessageDialogFragment) {
            ((SendMessageDialogFragment) f).dismiss();
        }
    }

    /**
     * When the view is recreated the list still holds the old cells. Each new cell copies the URI
     * of the old cell at the same index, without its loader, before the list is replaced. The four
     * ids fix the cell count at four.
     */
    private void setupAttachmentCells(View view) {
        ArrayList<SendMessageAttachmentCell> cells = new ArrayList<>();
        for (int id : new int[]{MfrViewIds.attachment_cell_1, MfrViewIds.attachment_cell_2,
                MfrViewIds.attachment_cell_3, MfrViewIds.attachment_cell_4}) {
            SendMessageAttachmentCell cell = view.findViewById(id);
            cell.setAddClickListener(getAddClickListener());
            cell.setDeleteClickListener(getDeleteClickListener());
            if (!attachmentCells.isEmpty()) {
                // cells.size() is the index of the current cell, because each cell is added to the
                // list only after this step.
                cell.setImage(attachmentCells.get(cells.size()).getImageUri(), null);
            }
            cells.add(cell);
        }
        attachmentCells.clear();
        attachmentCells.addAll(cells);
    }

    private View.OnClickListener getAddClickListener() {
        // Created once and then reused for the attach button and all four cells.
        if (addClickListener == null) {
            addClickListener = new AddAttachmentClickListener(this);
        }
        return addClickListener;
    }

    private View.OnClickListener getDeleteClickListener() {
        if (deleteClickListener == null) {
            deleteClickListener = new RemoveAttachmentClickListener(this);
        }
        return deleteClickListener;
    }

    private void captureImage() {
        File dir = getAttachmentDir();
        if (dir == null) {
            return;
        }

        // Names the file by the current time in the pattern IMG_yyyyMMdd_HHmmss.jpg, with
        // Locale.US digits.
        SimpleDateFormat format = new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss'.jpg'", Locale.US);
        String fileName = format.format(new Date());
        photoFile = new File(dir, fileName);
        // The camera receives a FileProvider URI as EXTRA_OUTPUT and writes there. photoFile is
        // set before launch because onActivityResult only learns OK or not and takes the file from
        // this field.
        Uri photoUri = MfrFileProvider.getUriForFile(getContext(), photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, requestNewPhoto);
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Prefers ACTION_PICK on the media store. If no activity handles it, it falls back to
        // ACTION_GET_CONTENT for any image type.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }
        startActivityForResult(intent, requestGalleryPhoto);
    }

    private void pickLocation() {
        // An existing location opens the modify or remove menu, targeted with
        // requestModifyLocation; with no location the picker opens directly.
        if (currentLocation != null) {
            showDialogForResult(7, requestModifyLocation);
        } else {
            startActivityForResult(new Intent(getActivity(), PickLocation.class), requestPickLocation);
        }
    }

    private boolean hasContent() {
        // Any one of title text, message text, an image or a location counts as content.
        return messageField.length() > 0 ||
                titleField.length() > 0 ||
                hasAttachments() ||
                hasLocation();
    }

    private boolean hasAttachments() {
        for (SendMessageAttachmentCell cell : attachmentCells) {
            if (cell.hasImage()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any cell is free. When all cells are full it shows dialog 6 before returning
     * false, so callers need not show it themselves.
     */
    final boolean hasEmptyAttachmentSlot() {
        for (SendMessageAttachmentCell cell : attachmentCells) {
            if (!cell.hasImage()) {
                return true;
            }
        }
        showDialog(6);
        return false;
    }

    final void requestPhotoPermissions() {
        // The outcome arrives in onPermissionsGranted or onPermissionsDenied under
        // requestCameraPermissions, and a grant leads to captureImage.
        requestPermissionsWithOptions(hasPermissions(new String[]{Manifest.permission.CAMERA}) ?
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE} :
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                false, true, requestCameraPermissions);
    }

    final void updateIcons() {
        // Icons are highlighted while an image or a location is present; callers run this after
        // changing either.
        attachButton.setImageResource(hasAttachments() ? DrawableIds.mfr_clip_hilited : DrawableIds.mfr_clip);
        locationButton.setImageResource(hasLocation() ? DrawableIds.mfr_location_hilited : DrawableIds.mfr_location);
    }

    private void addAttachment(Uri photoUri) {
        // Fills the first free cell; with all cells full the URI is dropped.
        // refreshAttachmentCells then re-packs the cells and shows the next free slot.
        for (SendMessageAttachmentCell cell : attachmentCells) {
            if (!cell.hasImage()) {
                cell.setImage(photoUri, null);
                updateIcons();
                refreshAttachmentCells();
                break;
            }
        }
    }

    private SendMessageAttachmentCell findCellWithImageFrom(int from) {
        // Returns the first cell holding an image at or after from, or null when there is none.
        for (int i = from; i < attachmentCells.size(); i++) {
            SendMessageAttachmentCell cell = attachmentCells.get(i);
            if (cell.hasImage()) {
                return cell;
            }
        }
        return null;
    }

    private void showUsageDialog(boolean checkCondition, String helpText, SendMessagePlugin.ShowCondition showCondition) {
        // A null help text falls back to the resource string, and an empty one, from the plugin or
        // from the resource, shows nothing. With checkCondition the condition is evaluated, and
        // that check also records the dialog as shown.
        if (helpText == null) {
            helpText = getString(R.string.send_message_usage_dialog_msg);
        }
        if (TextUtils.isEmpty(helpText)) {
            return;
        }
        if (checkCondition && shouldSkipUsage(showCondition)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("se.evrivik.lib.mfr.SendMessageFragment.Message", helpText);
        showDialogWithArgs(5, args);
    }

    /**
     * Returns true to suppress the dialog. NEVER always suppresses and ALWAYS never does.
     * ONCE_PER_TYPE reads the global persisted flag, EACH_LAUNCH_PER_TYPE the static flag,
     * EACH_LAUNCH_PER_INSTANCE the static key set, and any other condition the per-plugin
     * persisted flag. Example: under ONCE_PER_TYPE, the first plugin that shows its dialog sets
     * the global flag, so a second plugin with that condition then skips.
     */
    private boolean shouldSkipUsage(SendMessagePlugin.ShowCondition showCondition) {
        // arguments used later to register that the usage has been shown
        PrefixedPreferences prefs = ((MfrApplication) getActivity().getApplicationContext()).getPreferences();

        // check various conditions if the usage dialog should be ignored
        boolean ignore = false;
        boolean initialUsageShown = prefs.getBoolean("se.evrivik.lib.mfr.SendMessageFragment.InitialUsageShown", false);
        boolean usageShown = prefs.getBoolean(usageKey, false);
        boolean shownThisLaunch = SendMessageFragment.usageShownThisLaunch;
        boolean usageShownThisInstance = shownUsageKeys.contains(usageKey);
        switch (showCondition) {
            case NEVER:
                ignore = true;
                break;
            case ONCE_PER_TYPE:
                ignore = initialUsageShown;
                break;
            case EACH_LAUNCH_PER_TYPE:
                ignore = shownThisLaunch;
                break;
            case EACH_LAUNCH_PER_INSTANCE:
                ignore = usageShownThisInstance;
                break;
            case ALWAYS:
                ignore = false;
                break;
            default:
                ignore = usageShown;
                break;
        }
        // register that the usage dialog has now been displayed.
        if (!ignore) {
            // When the dialog is shown, all four markers are set together, so later checks see
            // this showing whichever condition they use.
            if (!initialUsageShown) {
                prefs.putBoolean("se.evrivik.lib.mfr.SendMessageFragment.InitialUsageShown", true);
            }
            if (!usageShown) {
                prefs.putBoolean(usageKey, true);
            }
            if (!shownThisLaunch) {
                SendMessageFragment.usageShownThisLaunch = true;
            }
            if (!usageShownThisInstance) {
                shownUsageKeys.add(usageKey);
            }
        }
        return ignore;
    }

    final void sendMessage() {
        // A TreeMap writes the parts in key order. Plugin post params are merged last and
        // overwrite any field with the same name, such as title.
        Map<String, String> params = new TreeMap<>();
        params.put("title", titleField.getText().toString());
        params.put("msg", messageField.getText().toString());
        if (hasLocation()) {
            params.put("loc", locationView.getText().toString());
            // Five decimals in Locale.US, so 59.3293 becomes 59.32930 with a dot separator
            // whatever the device locale.
            String formatted = String.format(Locale.US, "%.5f", currentLocation.getLatitude());
            params.put("lat", formatted);
            formatted = String.format(Locale.US, "%.5f", currentLocation.getLongitude());
            params.put("long", formatted);
            params.put("map_url", currentLocation.getMapsUri(locationView.getText().toString()).toString());
        }
        AppSettings appSettings = AppSettings.getInstance();
        // The stored feedback value is sent as is. Contact fields are added only when that value
        // does not map to NONE.
        String feedbackTypeValue = appSettings.feedbackType.getValue();
        params.put("feedback_type", feedbackTypeValue);
        AppSettings.FeedbackType feedbackType = AppSettings.FeedbackType.fromValue(feedbackTypeValue);
        if (feedbackType != AppSettings.FeedbackType.NONE) {
            params.put("name", appSettings.contactName.getValue());
            params.put("email", appSettings.contactEmail.getValue());
            params.put("phone", appSettings.contactPhone.getValue());
            params.put("address", appSettings.contactAddress.getValue());
            params.put("zipcode", appSettings.contactZipCode.getValue());
            params.put("city", appSettings.contactCity.getValue());
        }

        // The device text is manufacturer, model and brand, then codename and release in
        // parentheses. The app name gets versionName and versionCode appended unless the package
        // lookup fails, in which case the plain name is kept.
        String deviceName = String.format(Locale.US, "%s %s %s (%s %s)",
                Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.VERSION.CODENAME, Build.VERSION.RELEASE);
        String appName = getString(R.string.app_name);
        try {
            PackageManager pm = getActivity().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), 0);
            appName = String.format(Locale.US, "%s %s (%s)", appName, packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Error getting package info", e);
        }
        String version = String.format(Locale.US, "%s, %s", deviceName, appName);
        params.put("version", version);
        String postUrl = null;
        SendMessagePlugin p = getPlugin();
        if (p != null) {
            postUrl = p.getPostUrl();
            Map<String, String> plugins = p.getPostParams();
            if (plugins != null) {
                params.putAll(plugins);
            }
        }
        // Used when there is no plugin or when the plugin gives no URL.
        if (postUrl == null) {
            postUrl = getString(R.string.mfr_send_message_post_url);
        }

        MultipartBody body = new MultipartBody();
        try {
            Charset encoding = Charset.forName("UTF-8");
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.addPart(new StringPart(e.getKey(), e.getValue(), encoding));
            }

            // Field names count only filled cells, so images in cells 1 and 3 become image1 and
            // image2. A missing display name becomes the field name plus .jpg, and the MIME type
            // defaults to image/jpeg.
            int index = 1;
            for (SendMessageAttachmentCell cell : attachmentCells) {
                if (cell.hasImage()) {
                    String field = "image" + index;
                    ++index;
                    String mimeType = MediaHelper.getMimeType(getActivity(), cell.getImageUri(), "image/jpeg");
                    String fileName = MediaHelper.getDisplayName(getActivity(), cell.getImageUri());
                    if (fileName == null) {
                        fileName = field + ".jpg";
                    }
                    body.addPart(new FilePart(field, MediaHelper.openInputStream(getActivity(), cell.getImageUri()), fileName, mimeType));
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file stops adding parts, and the body built up to that point is still
            // posted below.
            Logger.error("Could not create multipart entity", e);
        }
        // The SaveCallback is registered before the task starts executing.
        sendListener.setSaveCallback(createSendListener());
        new PostMessageTask(sendListener, postUrl).execute(body);
    }

    /**
     * Builds one of eight dialogs chosen by the DialogId argument. It is a public static class
     * because Android re-creates dialog fragments from their arguments after a configuration
     * change.
     */
    public static class SendMessageDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int dialogId = getDialogId();
            return createDialog(dialogId, savedInstanceState);
        }

        private Dialog createDialog(int dialogId, Bundle savedInstanceState) {
            Dialog dialog = null;
            // Ids: 1 progress, 2 success, 3 error, 4 validation message, 5 usage help, 6
            // attachments full, 7 location modify menu, 8 attachment type menu. An unknown id logs
            // a warning and returns null.
            switch (dialogId) {
                case 1:
                    ProgressDialog progress = new ProgressDialog(getActivity());
                    progress.setTitle(R.string.send_message_send_progress_dialog_title);
                    progress.setCancelable(false);
                    progress.setCanceledOnTouchOutside(false);
                    dialog = progress;
                    break;
                case 2:
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string
                            .send_message_send_success_dialog_title).setCancelable(false).setPositiveButton(R.string
                            .ok_button_label, new DialogOkListener(this));
                    // The success dialog adds a feedback message only when the feedback setting is
                    // not NONE.
                    if (isFeedbackEnabled()) {
                        builder.setMessage(R.string.send_message_send_success_dialog_feedback_msg);
                    }

                    dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    break;
                case 3:
                    dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string
                            .send_message_send_error_dialog_title).setCancelable(true).setMessage(R.string
                            .send_message_send_error_dialog_msg).setPositiveButton(R.string.ok_button_label, null)
                            .create();
                    break;
                case 4:
                    // Cases 4 and 5 read their text from the Message argument that the caller put
                    // in the bundle.
                    Bundle args = getArguments();
                    dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.send_message_send_no_input_dialog_title)
                            .setCancelable(true).setMessage(args.getString("se.evrivik.lib.mfr.SendMessageFragment.Message")).setPositiveButton(R.string.ok_button_label, null)
                            .create();
                    break;
                case 5:
                    args = getArguments();
                    dialog = new AlertDialog.Builder(getActivity()).setMessage(args.getString("se.evrivik.lib.mfr.SendMessageFragment.Message")).setCancelable(true).setPositiveButton(R.string.ok_button_label, null)
                            .create();
                    break;
                case 6:
                    dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.send_message_attachments_full_dialog_title)
                            .setCancelable(true).setMessage(getString(R.string.send_message_attachments_full_dialog_msg)).setPositiveButton(R.string
                                    .ok_button_label, null).create();
                    break;
                case 7:
                    dialog = createModifyMenu();
                    break;
                case 8:
                    dialog = createAttachmentMenu();
                    break;
                default:
                    Logger.warn("Unhandled dialog ID: " + dialogId);
            }
            return dialog;
        }

        private Dialog createAttachmentMenu() {
            // Camera comes first and gallery second. Item clicks go to AttachmentTypeListener and
            // the cancel button goes to ResultDialogClickListener.
            ChoiceItem[] items = new ChoiceItem[2];
            items[0] = new IconArrayAdapter.IconItem(getResources().getString(R.string
                    .send_message_add_attachment_camera), DrawableIds.mfr_camera_black);
            items[1] = new IconArrayAdapter.IconItem(getResources().getString(R.string
                    .send_message_add_attachment_gallery), DrawableIds.mfr_gallery_black);
            IconArrayAdapter<ChoiceItem> adapter = new IconArrayAdapter<>(getContext(),
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    R.dimen.mfr_send_message_dialog_item_icon_padding, items);
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.send_message_add_attachment_hint)
                    .setNegativeButton(R.string.send_message_add_attachment_cancel,
                            new ResultDialogClickListener(SendMessageDialogFragment.this))
                    .setCancelable(true)
                    .setAdapter(adapter, new AttachmentTypeListener(this)).create();
        }

        private Dialog createModifyMenu() {
            // Modify comes first and remove second, with item clicks handled by
            // AttachmentChoiceListener. The cancel button has a null listener, so it only
            // dismisses the dialog.
            ChoiceItem[] items = new ChoiceItem[2];
            items[0] = new IconArrayAdapter.IconItem(getResources().getString(R.string
                    .modify_button_label), DrawableIds.mfr_edit_black);
            items[1] = new IconArrayAdapter.IconItem(getResources().getString(R.string
                    .remove_button_label), DrawableIds.mfr_remove_black);
            IconArrayAdapter<ChoiceItem> adapter = new IconArrayAdapter<>(getContext(),
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    R.dimen.mfr_send_message_dialog_item_icon_padding, items);
            return new AlertDialog.Builder(getActivity()).setTitle(R.string
                    .send_message_modify_location_dialog_title).setAdapter(adapter, new
                    AttachmentChoiceListener(this))
                    .setNegativeButton(getString(R.string.cancel_button_label), null)
                    .setCancelable(true).create();
        }

        private int getDialogId() {
            Bundle args = getArguments();
            // Returns -1 when the argument is missing, which reaches the default branch of
            // createDialog.
            return args.getInt("se.evrivik.lib.mfr.SendMessageFragment.DialogId", -1);
        }

        private static boolean isFeedbackEnabled() {
            AppSettings appSettings = AppSettings.getInstance();
            // Compares the raw setting value with the string NONE rather than going through
            // FeedbackType.
            return !"NONE".equals(appSettings.feedbackType.getValue());
        }

        static String dialogTag(int dialogId) {
            // The tag depends only on the id, so showDialogFragment and dismissDialog agree on the
            // tag for a given dialog.
            return "MyDialogFragment." + dialogId;
        }
    }
}

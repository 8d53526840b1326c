/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * the playlist folder and the sound type from extras. It checks them, then calls saveSound, which
 * opens the source and hands it to copy, either through a MediaStore row (Android 10 and up) or
 * into a public file. Only after the copy is registered is it set as the default sound. Every
 * outcome is sent through the local broadcastManager, which onCreate must set up first.
 */
package com.dravabex.diamondplatnumzsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that copies a playlist track (an asset or a file) to the public Ringtones,
 * Notifications or Alarms directory, registers the copy in MediaStore as that kind of sound and
 * makes it the default for the type. Audio520588.setAsRingtone starts it; the outcome is
 * broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Set in onCreate, which runs before any onHandleIntent, and used by both the success and the
     * error broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the call without any broadcast.
        if(intent == null)
            return;
        AudioItem audioItem = intent.getParcelableExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.AUDIO_FOLDER");
        // The default of -1 matches no case, so a missing extra ends in the "Invalid type" error.
        int ringtoneType = intent.getIntExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_TYPE", -1);
        String directoryType;
        String typeName;
        // Chooses the public directory for the copy and the user-facing name that later error
        // messages use.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                broadcastError(ringtoneType, "Invalid type: " + ringtoneType);
                return;
        }
        // Checked after the type, so the message can name the sound type that failed.
        if(audioItem == null || audioItem.source == null) {
            broadcastError(ringtoneType, getString(R.string.set_ringtone_failed, typeName, getString(R.string.error_could_not_get_selected_item)));
            return;
        }
        try {
            // The default is changed only after saveSound returns a URI, so a failed copy leaves
            // the current default in place.
            Uri uri = saveSound(audioItem, folder, directoryType, ringtoneType);
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            Intent broadcast = new Intent("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_SET");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            broadcastManager.sendBroadcast(broadcast);
        } catch(IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastError(ringtoneType, getString(R.string.set_ringtone_failed, typeName, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Copies the track to the public directory and registers the copy in MediaStore as a sound
     * of the given type. Returns the MediaStore URI of the copy.
     */
    private Uri saveSound(AudioItem audioItem, String folder, String directoryType, int ringtoneType) throws IOException {
        // The source is opened first, so a missing track fails before anything is written.
        InputStream in;
        // For example, folder "songs" and source "a.mp3" open the asset "songs/a.mp3", while a
        // null or empty folder opens "a.mp3".
        if(audioItem.isAsset()) {
            // Asset sources are relative to the playlist folder when one is set, as in
            // Audio520588.onPrepareDialog.
            String path = folder != null && !"".equals(folder) ? folder + "/" + audioItem.source : audioItem.source;
            in = getAssets().open(path);
        } else {
            Uri sourceUri = Uri.parse(audioItem.source);
            in = new FileInputStream("file".equals(sourceUri.getScheme()) ? sourceUri.getPath() : audioItem.source);
        }
        try {
            String name = new File(audioItem.source).getName();
            // The name is encoded so characters such as spaces do not stop the extension lookup;
            // "a.mp3" gives "mp3", then "audio/mpeg".
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : name);
            // An unknown extension leaves the MIME type unset.
            if(mimeType != null)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            // Exactly one of the three flags is true, and IS_MUSIC is false so the copy is not
            // listed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 MediaStore places the file: the row is made first and the
                // copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // For a ringtone this gives "Ringtones/", so the copy lands in the public
                // Ringtones directory.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
                uri = resolver.insert(contentUri, values);
                if(uri == null)
                    throw new IOException("MediaStore did not accept " + name);
                try {
                    // openOutputStream may return null, which copy turns into an IOException.
                    copy(in, resolver.openOutputStream(uri));
                } catch(IOException | RuntimeException e) {
                    // The row is removed so a failed copy leaves no empty entry behind, and the
                    // error is rethrown to onHandleIntent.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                // The result is ignored; if the directory still does not exist, the
                // FileOutputStream below throws.
                directory.mkdirs();
                File file = new File(directory, name);
                // A file of the same name in that directory is overwritten.
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // Read after the copy, so it holds the full written length.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // An earlier row for the same file would make the insert fail, so it goes first.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(contentUri, values);
                if(uri == null)
                    throw new IOException("MediaStore did not accept " + path);
            }
            return uri;
        } finally {
            // Only the source is closed here; copy closes each output stream itself.
            in.close();
        }
    }

    /**
     * Streams in to out in 8 KB chunks and always closes out, even if a read or write fails; in is
     * left for the caller to close. A null out fails before anything is read.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if(out == null)
            throw new IOException("No output stream");
        try {
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /**
     * Carries the sound type as well as the message, so a receiver can tell which request failed.
     */
    private void broadcastError(int ringtoneType, String message) {
        Intent broadcast = new Intent("com.dravabex.diamondplatnumzsongs.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        broadcast.putExtra("com.dravabex.diamondplatnumzsongs.SetRingtoneService.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }
}

/*
 * Tests the preview of received media: sendMedia posts messages through ComposeMessageCommonCode
 * as the sender, the receiver opens the inbox, and preview() clicks a row's button and opens the
 * MediaPreviewActivity it starts. Uploads are compared byte for byte with what the preview's URLs
 * return through fetch(). Audio runs through ShadowMediaPlayer, which plays a track only when
 * media info is registered for its exact URL. jpeg() and file() write the upload sources into the
 * app's cache directory.
 */
package com.cyneren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.cyneren.activities.MediaPreviewActivity;
import com.cyneren.activities.ReceivedMessagesActivity;
import com.cyneren.entities.MessageEntity;
import com.cyneren.entities.UserEntity;
import com.cyneren.utilities.ComposeMessageCommonCode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.stream.IntStream;

public class MediaPreviewTest extends AppTest {

    @Test // job 23: preview of a received image, video (its JSON path), audio and Imoji; opening each marks it read
    public void previewsReceivedMedia() throws Exception {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        // The video and audio bytes are not real media; the checks below only compare bytes
        // fetched back with bytes sent.
        byte[] video = "video bytes".getBytes(), audio = "audio bytes".getBytes();
        File photo = jpeg();
        sendMedia(bob, ann, "image", photo);
        sendMedia(bob, ann, "video", file("v.mp4", video));
        sendMedia(bob, ann, "audio", file("a.mp3", audio));
        // An Imoji has no file to upload, so its media string names the Imoji and the path is
        // null.
        sendMedia(bob, ann, "imoji|im03", null);
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        ListView list = inbox.findViewById(R.id.received_messages_list);
        waitFor(() -> list.getCount() == 4);
        // The track URL is built from the audio message's media id and Ann's id and token, and has
        // to equal the data source the preview gives the player, or the registered media info
        // won't apply.
        String track = String.format("https://service.example/get-file.aspx?m=%s&f=audio&uid=%s&tkn=%s", IntStream.range(0, 4)
                .mapToObj(i -> (MessageEntity) list.getItemAtPosition(i)).filter(m -> m.getMediaType().equals("audio"))
                .findFirst().get().getMediaId(), ann.getId(), ann.getToken());
        // MediaInfo takes the duration in milliseconds and a preparation delay: 75,000 ms is 1 min
        // 15 s, which the preview shows as "- 01:15".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(75_000, 0));

        MediaPreviewActivity picture = loaded(preview(inbox, list, "image", R.id.message_media_img));
        // The preview gets the whole message as a serializable extra, and its media path is
        // fetched to check the image came through unchanged.
        MessageEntity shown = (MessageEntity) picture.getIntent().getSerializableExtra("com.cyneren.review_media_message");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), fetch(shown.getMediaPath()));

        MediaPreviewActivity clip = preview(inbox, list, "video", R.id.message_attach);
        VideoView view = clip.findViewById(R.id.media_review_video);
        waitFor(() -> shadowOf(view).getVideoURIString() != null);
        assertArrayEquals(video, fetch(shadowOf(view).getVideoURIString()));

        MediaPreviewActivity sound = preview(inbox, list, "audio", R.id.message_attach);
        // The play button is selected once playback has started.
        waitFor(() -> sound.findViewById(R.id.review_audio_play_btn).isSelected());
        assertEquals("- 01:15", text(sound, R.id.review_audio_time));
        assertArrayEquals(audio, fetch(track));

        loaded(preview(inbox, list, "imoji", R.id.message_media_img));
        // All four previews must be opened before the unread count reaches zero.
        waitFor(() -> MessagesTest.unread(ann) == 0);
    }

    @Test // error path: audio the player cannot open gives the alert instead of playing
    public void unplayableAudioAlerts() throws Exception {
        UserEntity ann = register("Ann", "Bee", "ann@example.com"), bob = register("Bob", "Cole", "bob@example.com");
        // No MediaInfo is registered for this track, unlike in previewsReceivedMedia.
        sendMedia(bob, ann, "audio", file("a.mp3", "not audio".getBytes()));
        signIn(ann);
        ReceivedMessagesActivity inbox = open(ReceivedMessagesActivity.class);
        ListView list = inbox.findViewById(R.id.received_messages_list);
        waitFor(() -> list.getCount() == 1);
        MediaPreviewActivity sound = preview(inbox, list, "audio", R.id.message_attach);
        assertEquals("Cannot play this audio file.", alertMessage());
        assertTrue(!sound.findViewById(R.id.review_audio_play_btn).isSelected());
    }

    /** Sends as the compose screen does: the message, then the media file's upload. */
    private static void sendMedia(UserEntity from, UserEntity to, String media, File file) {
        signIn(from);
        Activity host = open(ReceivedMessagesActivity.class);
        // Only the media type and file path vary; the two empty strings and "now" are the same for
        // every message sent here.
        new ComposeMessageCommonCode(host, "", "", media, "now", file == null ? null : file.getPath())
                .composeMessage(to.getId());
        // Takes the intent that composing starts from the host, so it is not picked up by a later
        // nextStarted call.
        nextStarted(host);
    }

    private static MediaPreviewActivity preview(Activity inbox, ListView list, String type, int button) {
        // Picks the first row whose message has this media type, so each type should appear only
        // once in the inbox.
        MessagesTest.row(list, m -> m.getMediaType().equals(type)).findViewById(button).performClick();
        return open(MediaPreviewActivity.class, nextStarted(inbox));
    }

    /** Waits until the preview shows its loaded picture. */
    private static MediaPreviewActivity loaded(MediaPreviewActivity preview) {
        ImageView image = preview.findViewById(R.id.media_review_img);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        return preview;
    }

    private static File jpeg() throws Exception {
        // A real JPEG is written, 64 by 64 pixels in solid red at quality 100, so the preview can
        // decode it into a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}

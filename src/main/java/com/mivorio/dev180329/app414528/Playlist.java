package com.mivorio.dev180329.app414528;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play order for shuffling, the repeat and
 * shuffle modes, the asset folder of its asset tracks and the state of the player that plays it.
 * The screen, AudioService and the screen's PlaylistManager share it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK and ALL_TRACKS act only on an automatic advance; see next.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** How the playlist is brought up to date. */
    public enum UpdateMode { AUTOMATIC }

    /**
     * One generator shared by all playlists' shuffles.
     */
    private static final Random RANDOM = new Random();

    /** Identity; the same as the folder for a playlist built by a PlaylistExpander. */
    public String id;
    public String title;
    public String source;
    public String searchPrefix;
    public String searchSuffix;
    public String searchReplace;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    /** The asset folder of the asset tracks, e.g. "Audio143655/playlist_4". */
    public String folder;
    public String ownerClassName;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    /** The play order: shuffle[n] is the index of the n-th track to play. */
    public int[] shuffle = new int[0];
    /** The current index, -1 for none. */
    public int currentTrack = -1;
    /** Milliseconds into the current track. */
    public int currentPosition;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Never null; tracks are added only by fromJson and PlaylistExpander.build.
     */
    private final List<AudioItem> items = new ArrayList<>();

    /** The debug checks are off in this build; returns whether they are on. */
    public static boolean debugEnabled() {
        return false;
    }

    /**
     * Whether the track arrays name an entry that the PlaylistManager must expand, that is a
     * FEED entry with an address.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only entries present in both arrays are checked; valueOf throws IllegalArgumentException
        // for an unknown type name.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public boolean isCurrentIndex(int index) {
        // index >= 0, so -1 never counts as current when there is no current track.
        return index >= 0 && index == currentTrack;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id and the same tracks in the same order. */
    public boolean isSamePlaylist(Playlist other) {
        // ids are compared null-safely; two null ids count as the same.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    public boolean hasSameShuffle(Playlist other) {
        return other != null && Arrays.equals(shuffle, other.shuffle);
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // Example: 3 tracks give a permutation of 0, 1, 2 such as [2, 0, 1].
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, RANDOM);
        shuffle = new int[order.size()];
        for (int i = 0; i < shuffle.length; i++) {
            shuffle[i] = order.get(i);
        }
    }

    /** The play order in use: the shuffle order when shuffling, else the list order. */
    private int[] order() {
        // A shuffle of the wrong length, e.g. after the tracks changed, is replaced before use.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffle.length != items.size()) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffle;
        }
        // The sequential order is rebuilt on every call; shuffle is left untouched.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * -1 when index is absent from the order, e.g. with no current track.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A manual move wraps round at the end; at the end
     * of a track, ONE_TRACK stays on it, ALL_TRACKS wraps round and OFF stops (no current track).
     */
    public void next(AdvanceMode mode) {
        int[] order = order();
        if (order.length == 0) {
            currentTrack = -1;
            return;
        }
        // Stays on the same track; currentPosition is not reset here.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            return;
        }
        // Example: order [2, 0, 1] with current 0 gives position 2, so track 1. With no current
        // track, -1 + 1 starts at the order's first entry.
        int position = positionOf(order, currentTrack) + 1;
        if (position >= order.length) {
            // Past the end, MANUAL or ALL_TRACKS wrap to the first entry; otherwise -1 leaves no
            // current track.
            position = mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        currentTrack = position < 0 ? -1 : order[position];
        // A new track starts from its beginning.
        currentPosition = 0;
    }

    /** Moves to the previous track of the play order, wrapping round at the start. */
    public void previous() {
        int[] order = order();
        if (order.length == 0) {
            currentTrack = -1;
            return;
        }
        // With no current track, -1 - 1 = -2, which wraps to the last entry.
        int position = positionOf(order, currentTrack) - 1;
        if (position < 0) {
            position = order.length - 1;
        }
        currentTrack = order[position];
        currentPosition = 0;
    }

    /**
     * Keys must match those read in fromJson. A null field is not stored, because JSONObject.put
     * with null removes the key; optString(key, null) then reads it back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("source", source)
                .put("searchPrefix", searchPrefix).put("searchSuffix", searchSuffix)
                .put("searchReplace", searchReplace).put("description", description)
                .put("imageUrl", imageUrl).put("author", author).put("link", link)
                .put("folder", folder).put("ownerClassName", ownerClassName)
                .put("updateMode", updateMode.name()).put("currentTrack", currentTrack)
                .put("currentPosition", currentPosition).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("playerState", playerState.name());
        JSONArray order = new JSONArray();
        for (int index : shuffle) {
            order.put(index);
        }
        json.put("shuffle", order);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("genre", item.genre)
                    .put("trackType", item.trackType.name()));
        }
        return json.put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.source = json.optString("source", null);
        playlist.searchPrefix = json.optString("searchPrefix", null);
        playlist.searchSuffix = json.optString("searchSuffix", null);
        playlist.searchReplace = json.optString("searchReplace", null);
        playlist.description = json.optString("description", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.author = json.optString("author", null);
        playlist.link = json.optString("link", null);
        playlist.folder = json.optString("folder", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        // getString throws for a missing key and valueOf for an unknown name; Loader.load reports
        // both as a broken file.
        playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
        // Read as saved, without a range check against the tracks.
        playlist.currentTrack = json.getInt("currentTrack");
        playlist.currentPosition = json.getInt("currentPosition");
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
        JSONArray order = json.getJSONArray("shuffle");
        playlist.shuffle = new int[order.length()];
        for (int i = 0; i < order.length(); i++) {
            playlist.shuffle[i] = order.getInt(i);
        }
        JSONArray tracks = json.getJSONArray("tracks");
        // Tracks keep their saved order, which the saved shuffle indexes.
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null),
                    track.optString("description", null), track.optString("uri", null),
                    AudioItem.TrackType.valueOf(track.getString("trackType")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            item.genre = track.optString("genre", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist file in the app's storage, with the time it was saved. Runs on
     * the PlaylistManager's worker thread; another thread cancels it through state.
     */
    public static class Loader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so a state set from another thread is seen by the worker.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long lastLoaded;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                // Reads the whole file into memory and decodes it as UTF-8, the encoding save
                // writes.
                JSONObject json = new JSONObject(new String(readAll(in), "UTF-8"));
                // savedAt, as written by save.
                lastLoaded = json.getLong("savedAt");
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (FileNotFoundException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            }
            // A cancel during the read keeps CANCELLED, although the playlist read is still kept.
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            // Null until a load has read a file, unless a playlist was given to the constructor.
            return playlist;
        }

        /** Writes the playlist given to the constructor, with the time now. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot save playlist " + filename, e);
            }
            state = LoadState.FINISHED;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at the end of the stream, where read returns -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Builds a Playlist from the four track arrays of a screen: on the screen from its resources
     * (a playlist with no FEED entry), or in the PlaylistManager from the arrays it read, where
     * each FEED entry is fetched and its episodes take its place. Cancellable from another thread.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /** The playlist's identity and asset folder, e.g. "Audio51974/playlist_0". */
        public String path;
        public String title;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public int[] shuffle = new int[0];
        public int currentTrack = -1;
        public int currentPosition;
        public String searchPrefix;
        public String searchSuffix;
        public String searchReplace;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        /**
         * volatile, so cancel from another thread is seen between tracks and between feed events.
         */
        private volatile State state = State.PENDING;
        /**
         * Kept so cancel can disconnect a fetch blocked in a read.
         */
        private volatile HttpURLConnection connection;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            // path serves as both the id and the asset folder in build.
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            return setTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        /**
         * The four arrays are parallel: entry i of each describes one track. build loops over
         * files, so the others must be at least as long.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // The state is set first, so the worker sees CANCELLED when the disconnect breaks its
            // read.
            state = State.CANCELLED;
            // Read once into a local, since the worker sets the field to null when a fetch ends.
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /**
         * The playlist of the tracks in the arrays' order, with the FEED entries expanded; null
         * when a feed cannot be fetched or read, or when cancelled.
         */
        public Playlist build() {
            // A build cancelled before it starts returns null at once.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.title = title;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // currentTrack is set after the tracks, once it can be range-checked.
            playlist.currentPosition = currentPosition;
            playlist.searchPrefix = searchPrefix;
            playlist.searchSuffix = searchSuffix;
            playlist.searchReplace = searchReplace;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            for (int i = 0; i < files.length; i++) {
                // valueOf throws IllegalArgumentException for an unknown type name.
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        // A feed's episodes take the feed's place, in feed order.
                        playlist.items.addAll(fetchFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Keeps CANCELLED when the failure came from cancel's disconnect.
                        if (state != State.CANCELLED) {
                            state = State.FINISHED;
                        }
                        return null;
                    }
                } else {
                    playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
                // Checked after every entry, so a cancel stops between tracks and feeds.
                if (state == State.CANCELLED) {
                    return null;
                }
            }
            // An index out of range of the built list becomes -1, no current track.
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ? currentTrack : -1;
            // A given order is reused only if its length matches the built list; otherwise
            // shuffling makes a new one and sequential keeps an empty array.
            if (shuffle != null && shuffle.length == playlist.size()) {
                playlist.shuffle = shuffle;
            } else if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = State.FINISHED;
            return playlist;
        }

        /** Fetches a podcast (RSS) feed: each item with an enclosure becomes a REMOTE track. */
        private List<AudioItem> fetchFeed(String address)
                throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            // Stored before connecting so cancel can disconnect it.
            connection = (HttpURLConnection) new URL(address).openConnection();
            // 15 s each for connecting and for reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // On cancel the episodes parsed so far are returned, and build then returns
                    // null.
                    if (state == State.CANCELLED) {
                        break;
                    }
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            // Each <item> starts a REMOTE episode; titles and descriptions outside
                            // an item, such as the channel's, are ignored.
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        } else if ("enclosure".equals(name) && episode != null) {
                            // A later enclosure in the same item replaces the URI.
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (episode != null && "title".equals(name)) {
                            // nextText leaves the parser on </title>, so the loop continues after
                            // it.
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(name)) {
                            episode.description = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Items without an enclosure URL are dropped.
                        if (episode != null && !TextUtils.isEmpty(episode.uri)) {
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
                // Cleared, so a later cancel does not disconnect a finished connection.
                connection = null;
            }
            return episodes;
        }
    }
}

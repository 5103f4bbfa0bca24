// LocalPeer: a stand-in for the torrent swarm, because no swarm can be reached from this machine.
// It makes a few files with deterministic content, writes their .torrent files, seeds them on
// 127.0.0.1 with libtorrent4j and keeps connecting to the app's engine port, so that a magnet link
// without a tracker still finds a peer. libtorrent4j loads its native library once per JVM, so tests
// run it as a separate process: `main` prints "ITEM <name> <infohash> <magnet> <torrentFile>" per
// torrent, then "READY".
package stubs.peer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.TcpEndpoint;
import org.libtorrent4j.TorrentBuilder;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.settings_pack;

public class LocalPeer {

    public static final class Item {
        public final String name;
        public final String infoHash;
        public final String magnet;
        public final File torrentFile;

        Item(String name, String infoHash, String magnet, File torrentFile) {
            this.name = name;
            this.infoHash = infoHash;
            this.magnet = magnet;
            this.torrentFile = torrentFile;
        }
    }

    /** Content seeded: one entry per torrent; a folder torrent lists its files after the folder name. */
    private static final String[][] CONTENT = {
            {"sample_movie.mkv"},
            {"sample_clip.mp4"},
            {"sample_folder", "notes.txt", "episode_01.mp4"},
            {"sample_series", "episode_01.mp4", "episode_02.mkv"},
    };
    private static final long CREATION_DATE = 1704067200L; // 2024-01-01, fixed so .torrent files repeat

    private final File workDir;
    private final File torrentsOutDir;
    private final int appPort;
    private final List<Item> items = new ArrayList<>();
    private final List<TorrentHandle> handles = new ArrayList<>();
    private SessionManager session;
    private ScheduledExecutorService connector;

    public LocalPeer(File workDir, File torrentsOutDir, int appPort) {
        this.workDir = workDir;
        this.torrentsOutDir = torrentsOutDir;
        this.appPort = appPort;
    }

    /** Creates the files and torrents, starts seeding and returns once every torrent seeds. */
    public void start() throws IOException, InterruptedException {
        workDir.mkdirs();
        torrentsOutDir.mkdirs();

        SettingsPack settings = new SettingsPack()
                .listenInterfaces("127.0.0.1:0")
                .seedingOutgoingConnections(true);
        settings.setEnableDht(false);
        settings.setEnableLsd(false);
        settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
        settings.setBoolean(settings_pack.bool_types.enable_incoming_tcp.swigValue(), true);
        settings.setBoolean(settings_pack.bool_types.enable_outgoing_tcp.swigValue(), true);
        settings.setBoolean(settings_pack.bool_types.allow_multiple_connections_per_ip.swigValue(), true);
        // Reconnect at once when the app's engine refused us (e.g. a torrent added paused, then resumed).
        settings.setInteger(settings_pack.int_types.min_reconnect_time.swigValue(), 1);
        session = new SessionManager(false);
        session.start(new SessionParams(settings));

        for (int i = 0; i < CONTENT.length; i++) {
            String[] entry = CONTENT[i];
            File content = new File(workDir, entry[0]);
            if (entry.length == 1) {
                writeContent(content, i, 0);
            } else {
                for (int f = 1; f < entry.length; f++)
                    writeContent(new File(content, entry[f]), i, f);
            }
            TorrentBuilder.Result result = new TorrentBuilder()
                    .path(content)
                    .flags(TorrentBuilder.V1_ONLY)
                    .creator("LocalPeer")
                    .creationDate(CREATION_DATE)
                    .generate();
            byte[] bytes = result.entry().bencode();
            File torrentFile = new File(torrentsOutDir, entry[0] + ".torrent");
            Files.write(torrentFile.toPath(), bytes);
            TorrentInfo info = new TorrentInfo(bytes);
            session.download(info, workDir);
            items.add(new Item(entry[0], info.infoHash().toHex().toLowerCase(), info.makeMagnetUri(), torrentFile));
        }

        for (Item item : items) {
            TorrentInfo info = new TorrentInfo(item.torrentFile);
            TorrentHandle handle;
            while ((handle = session.find(info.infoHash())) == null || !handle.status().isSeeding())
                Thread.sleep(100);
            handles.add(handle);
        }

        // No tracker and no DHT: the peer itself reaches the app's engine, again and again, so a
        // torrent added to the app later still gets a connection.
        connector = Executors.newSingleThreadScheduledExecutor();
        connector.scheduleWithFixedDelay(() -> {
            for (TorrentHandle handle : handles)
                if (handle.isValid())
                    handle.swig().connect_peer(new TcpEndpoint("127.0.0.1", appPort).swig());
        }, 0, 2, TimeUnit.SECONDS);
    }

    public List<Item> items() {
        return Collections.unmodifiableList(items);
    }

    public void stop() {
        if (connector != null) connector.shutdownNow();
        if (session != null) session.stop();
        connector = null;
        session = null;
    }

    /** Video files get a few MB, other files a few KB; the same bytes on every run. */
    private static void writeContent(File file, int torrentIndex, int fileIndex) throws IOException {
        file.getParentFile().mkdirs();
        boolean video = file.getName().endsWith(".mkv") || file.getName().endsWith(".mp4");
        long size = video ? (3L - fileIndex) * 1024 * 1024 + 12345 * (torrentIndex + 1) : 4096 + torrentIndex;
        Random random = new Random(1000L * torrentIndex + fileIndex);
        byte[] buffer = new byte[64 * 1024];
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            for (long left = size; left > 0; left -= buffer.length) {
                random.nextBytes(buffer);
                out.write(buffer, 0, (int) Math.min(buffer.length, left));
            }
        }
    }

    /** Args: workDir torrentsDir appPort. Runs until killed. */
    public static void main(String[] args) throws Exception {
        LocalPeer peer = new LocalPeer(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
        Runtime.getRuntime().addShutdownHook(new Thread(peer::stop));
        peer.start();
        for (Item item : peer.items())
            System.out.println("ITEM " + item.name + " " + item.infoHash + " " + item.magnet + " " + item.torrentFile.getAbsolutePath());
        System.out.println("READY");
        System.out.flush();
        Thread.currentThread().join();
    }
}

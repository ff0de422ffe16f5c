package storeserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The store server's files, made when first asked for: placeholder images (one solid colour each,
 * told apart by name), APKs (a manifest packaged by aapt, so that the package manager reads their
 * package, version and launcher activity as from a real archive) and music (a short tone as WAV
 * data).
 */
final class Assets {

    /** The framework the build's aapt links against (see pom.xml). */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    private static final Map<String, byte[]> made = new HashMap<String, byte[]>();

    private Assets() {
    }

    /** A PNG of the size its kind is shown at (icon, large, shot, banner, ...). */
    static synchronized byte[] png(String kind, String name) throws IOException {
        String key = kind + "/" + name + ".png";
        if (!made.containsKey(key)) {
            boolean wide = kind.equals("banner") || kind.equals("ad") || kind.equals("zone")
                    || kind.equals("large");
            int width = wide ? 480 : kind.equals("shot") ? 240 : kind.equals("album") ? 300 : 96;
            int height = wide ? 200 : kind.equals("shot") ? 400 : width;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((key.hashCode() & 0xffff) / 65535f, 0.55f, 0.8f);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            made.put(key, out.toByteArray());
        }
        return made.get(key);
    }

    /** An APK of the package and version, packaged by aapt into target/storeserver. */
    static synchronized byte[] apk(String packageName, String versionCode, String versionName,
            String label) throws IOException, InterruptedException {
        String key = packageName + "_" + versionCode + ".apk";
        if (!made.containsKey(key)) {
            Path apk = Paths.get("target", "storeserver", key);
            Path manifest = Paths.get("target", "storeserver", key + ".d", "AndroidManifest.xml");
            Files.createDirectories(manifest.getParent());
            Files.write(manifest, ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode
                    + "\" android:versionName=\"" + versionName + "\"><application android:label=\""
                    + label.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                    + "\"><activity android:name=\".MainActivity\"><intent-filter>"
                    + "<action android:name=\"android.intent.action.MAIN\"/>"
                    + "<category android:name=\"android.intent.category.LAUNCHER\"/>"
                    + "</intent-filter></activity></application></manifest>")
                    .getBytes(StandardCharsets.UTF_8));
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(),
                    "-I", FRAMEWORK, "-F", apk.toString()).inheritIO().start();
            if (aapt.waitFor() != 0) {
                throw new IOException("aapt could not package " + apk);
            }
            made.put(key, Files.readAllBytes(apk));
        }
        return made.get(key);
    }

    /** Two seconds of a tone (8 kHz, 8 bit, mono WAV) whose pitch depends on the track. */
    static byte[] wav(int track) {
        int samples = 16000;
        int period = 8 + track % 24;
        byte[] wav = new byte[44 + samples];
        String header = "RIFF....WAVEfmt ";
        for (int i = 0; i < header.length(); i++) {
            wav[i] = (byte) header.charAt(i);
        }
        int[] fields = {36 + samples, 16, 1 | 1 << 16, 8000, 8000, 1 | 8 << 16};
        int[] offsets = {4, 16, 20, 24, 28, 32};
        for (int f = 0; f < fields.length; f++) {
            for (int b = 0; b < 4; b++) {
                wav[offsets[f] + b] = (byte) (fields[f] >> 8 * b);
            }
        }
        String data = "data";
        for (int i = 0; i < 4; i++) {
            wav[36 + i] = (byte) data.charAt(i);
            wav[40 + i] = (byte) (samples >> 8 * i);
        }
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (i % period < period / 2 ? 0xa0 : 0x60);
        }
        return wav;
    }
}

// Stand-in for org.vosk.android.StorageService (vosk-android, not served by the Maven registry):
// only unpack(), which VoskSpeechManager calls. It copies the model folder from the app's assets
// to app storage on a worker thread, opens it as an org.vosk.Model (com.alphacephei:vosk) and
// hands the model, or the IOException, to the main thread.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.vosk.Model;

public class StorageService {

    public interface Callback<R> {
        void onComplete(R result);
    }

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                String outputPath = sync(context, sourcePath, targetPath);
                Model model = new Model(outputPath);
                main.post(() -> completeCallback.onComplete(model));
            } catch (IOException e) {
                main.post(() -> errorCallback.onComplete(e));
            }
        });
    }

    /** Copies assets/[sourcePath] to [targetPath] under the app's files and returns its path. */
    public static String sync(Context context, String sourcePath, String targetPath) throws IOException {
        AssetManager assets = context.getAssets();
        String[] names = assets.list(sourcePath);
        if (names == null || names.length == 0) {
            throw new IOException("no model in assets/" + sourcePath);
        }
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        File target = new File(root, targetPath);
        copyAssets(assets, sourcePath, target);
        return target.getAbsolutePath();
    }

    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("cannot create " + target);
        for (String name : names) copyAssets(assets, path + "/" + name, new File(target, name));
    }
}

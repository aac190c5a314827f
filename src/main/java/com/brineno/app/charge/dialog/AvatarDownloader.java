package com.brineno.app.charge.dialog;

import android.os.AsyncTask;
import android.util.Log;

import com.brineno.app.charge.G;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the support user's avatar once and keeps it as <cellphone>.png in the avatars folder
 * under G.storageDir.
 */
public class AvatarDownloader extends AsyncTask<String, Void, Boolean> {

    private String fileName;

    public AvatarDownloader() {
    }

    public void setFileName(String cellphone) {
        fileName = cellphone;
    }

    /**
     * Names of the saved avatars, e.g. "09121234567.png"; empty when none is saved yet.
     */
    public String[] getSavedFileNames() {
        String[] names = getAvatarDir().list();
        return names != null ? names : new String[0];
    }

    private static File getAvatarDir() {
        return new File(G.storageDir, "avatars");
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        File dir = getAvatarDir();
        dir.mkdirs();
        // Written under a temporary name first, so a broken download is never taken for a saved
        // avatar.
        File partFile = new File(dir, fileName + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new IOException("status " + status);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
            } finally {
                out.close();
                in.close();
            }
            return partFile.renameTo(new File(dir, fileName + ".png"));
        } catch (IOException e) {
            Log.i("LOG", "AvatarDownloader: download failed: ", e);
            partFile.delete();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}

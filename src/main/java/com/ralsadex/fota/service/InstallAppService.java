/*
 * Runs once per start command: on a device whose "ro.tct.curef" property matches one fixed
 * reference, it copies the bundled asset "jrdFota3_T.apk" into the app's cache directory and asks
 * the package manager to install it. The install is asynchronous, and an inner observer receives
 * the outcome through a binder callback. On any other device the service returns without doing
 * anything. Two static helpers measure free space on a path and list the mounted storage volumes
 * that have enough of it.
 */
package com.ralsadex.fota.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class InstallAppService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String  sw_com_ref  = android.os.SystemProperties.get("ro.tct.curef");
        Log.d("pmt"," InstallAppService  @@@  sw_com_ref  = "+sw_com_ref);

        // Only this CU reference gets the bundled FOTA apk installed
        if(!"5054N-2AE4US1".equals(sw_com_ref.trim())){
            return  super.onStartCommand(intent, flags, startId);
        }


        File cacheDir = getCacheDir();
        // The file name is fixed, so each start writes over the same cache file.
        String  path = cacheDir.getPath() +"/fota.apk";
        Log.d("pmt"," InstallAppService @@@ path = "+path);
        try {
            AssetManager assetManager = getAssets();
            String[] files = assetManager.list("");
            Log.d("pmt"," InstallAppService @@@ "+files.toString());
            InputStream is = assetManager.open("jrdFota3_T.apk");
            Log.d("pmt"," InstallAppService @@@ is = "+is);
            FileOutputStream fos;
            byte[] buffer;
            int count;
            File file = new File(path);
            // Deleting any earlier copy first means createNewFile starts from an empty file, and
            // no bytes from an older or partial copy stay behind.
            if (file.exists()) {
                file.delete();
            }
            boolean flag = file.createNewFile();
            Log.d("pmt"," flag = "+flag);
            fos = new FileOutputStream(file);
            buffer = new byte[1024];
            try {
                // Data is copied in 1024-byte chunks until read returns -1 at end of stream.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
            } finally {
                fos.close();
                is.close();
            }
            // Passing false for ownerOnly makes the file readable by every user id, so the package
            // manager can read it from this app's private cache through the file URI.
            file.setReadable(true, false);
            PackageManager pm = getPackageManager();

            // The call returns without waiting for the install, and nothing here waits on the
            // observer, so the service goes on to return while the install may still be running.
            pm.installPackage(Uri.fromFile(file), new InstallObserver(), 0x00000002, null);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return  super.onStartCommand(intent, flags, startId);
    }

    /**
     * packageInstalled stores the return code and package name and then wakes any thread blocked
     * in waitForCompletion; reset clears the flag so the observer can be used again.
     */
    class InstallObserver extends IPackageInstallObserver.Stub {
        final AtomicBoolean mDone = new AtomicBoolean();
        int mResult;
        String mPackageName;

        public void reset() {
            synchronized (mDone) {
                mDone.set(false);
            }
        }

        public void waitForCompletion() {
            synchronized (mDone) {
                // Looping on the flag covers spurious wakeups, and an interrupt does not end the
                // wait, because the flag is simply checked again.
                while (mDone.get() == false) {
                    try {
                        mDone.wait();
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        }

        int getResult() {
            return mResult;
        }

        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            synchronized (mDone) {
                mResult = returnCode;
                mPackageName = packageName;
                mDone.set(true);
                mDone.notifyAll();
            }
        }
    }

    /**
     * Only volumes that are mounted and whose free space, after the reserve, is strictly greater
     * than minSize are included, in the order the storage manager lists them.
     */
    private static Vector<StorageVolume> getVolumeList(Context context,long minSize) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumes = storageManager.getVolumeList();
        Vector<StorageVolume> storageList = new Vector<StorageVolume>();
        for (StorageVolume storageVolume : volumes) {
            String path = storageVolume.getPath();
            String state = Environment.getStorageState(storageVolume.getPathFile());
            if (Environment.MEDIA_MOUNTED.equals(state))
                if(checkStorageSize(path) > minSize){
                    storageList.add(storageVolume);
                }
        }
        return storageList;
    }

    // Available bytes at the path, minus a 30 MB reserve
    public static long checkStorageSize(String path) {
        long totalSize = 0;

        StatFs statfs = new StatFs(path);
        long blocksize = statfs.getBlockSizeLong();
        long blockcoumt = statfs.getAvailableBlocksLong();
        // With a 4096-byte block size and 10000 free blocks, the result is 40960000 - 31457280 =
        // 9502720; with under 30 MB free, the result is negative.
        totalSize = blocksize * blockcoumt - 30 * 1024 * 1024;
        return totalSize;
    }
}

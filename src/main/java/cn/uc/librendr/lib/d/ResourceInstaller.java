/*
 * Installs bundled assets into a private resource directory that the native renderer is pointed
 * at, and looks up optional media files there. The constructor creates the directory and registers
 * its path with the native side. installResources copies each asset from the res asset folder and
 * registers the video watermark if it is present. The getters return a resource file, or null when
 * it is absent.
 */
package cn.uc.librendr.lib.d;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import cn.uc.librendr.lib.log.Logger;
import cn.uc.librendr.lib.jni.LibrendrEnvironment;
import cn.uc.librendr.lib.util.DeviceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

public class ResourceInstaller {
    private WeakReference<Context> contextRef;// app context
    private final File resourceDir;// librendr资源目录

    public ResourceInstaller(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.resourceDir = new File(context.getFilesDir().getAbsolutePath(),"librendr/res");// 资源根目录
        resourceDir.mkdirs();
        LibrendrEnvironment.setResourceRootPath(this.resourceDir.getAbsolutePath());// 设置librendr资源目录
    }

    /**
     * 安装librendr资源
     */
    public void installResources() {
        Context context = this.contextRef.get();
        if (context != null) {
            try {
                // Any exception from listing or copying aborts the rest of the loop and is only
                // printed.
                for (String fName : context.getAssets().list("res")) {// 安装对应的资源到资源目录下
                    copyAsset(context, "res/" + fName, resolveFile(fName));
                }
                File watermarkFile = resolveFile("/video_watermark.gif");// video watermark文件
                // The watermark is registered only when the copied file exists as a regular file.
                if (watermarkFile != null && watermarkFile.isFile()) {
                    LibrendrEnvironment.setWatermark(2, watermarkFile.getAbsolutePath());// 设置屏幕录制gif水印
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取resource资源文件
     *
     * @return 背景音乐文件
     */
    public File getBgMusicFile() {
        File bgMusic = resolveFile("/bg_music.aac");// 获取背景音乐文件
        // Returns null rather than a File when the resource is missing or is a directory, as the
        // opening and ending getters also do.
        if (!bgMusic.isFile()) {
            bgMusic = null;
        }
        return bgMusic;
    }

    /**
     * 获取opening.mp4资源文件
     *
     * @return 片头视频文件
     */
    public File getOpeningFile() {
        File openingFile = resolveFile("/opening.mp4");// 获取片头视频文件
        if (!openingFile.isFile()) {
            openingFile = null;
        }
        return openingFile;
    }

    /**
     * 获取ending.mp4资源文件
     *
     * @return 片尾视频文件
     */
    public File getEndingFile() {
        File endingFile = resolveFile("/ending.mp4");// 获取片尾视频文件
        if (!endingFile.isFile()) {
            endingFile = null;
        }
        return endingFile;
    }

    /**
     * 获取资源文件
     */
    public File resolveFile(String fileName) {
        return new File(this.resourceDir, fileName);
    }

    /**
     * 资源安装
     */
    private void copyAsset(Context context, String assetPath, File target) {
        AssetFileDescriptor fd = null;
        try {// 拷贝asset资源到私有目录
            // Copies when the target is missing or its length differs from the asset's. Only the
            // length is compared, so an asset changed to the same size is not copied again.
            // Because of the short-circuit, openFd runs only when the target exists. A
            // FileNotFoundException from either open is ignored and leaves the target as it was.
            if (!target.exists() || (fd = context.getAssets().openFd(assetPath)).getLength() != target.length()) {
                DeviceUtils.copyStream(context.getAssets().open(assetPath, AssetManager.ACCESS_STREAMING), new FileOutputStream(target), true);
            } else {
                Logger.info("Same file found, will not copy again.");
            }
        } catch (FileNotFoundException e) {
            // ignored
        } catch (Exception e2) {
            Logger.error("failed to copy file: %s", assetPath);
            e2.printStackTrace();
        } finally {
            DeviceUtils.closeQuietly(fd);
        }
    }
}

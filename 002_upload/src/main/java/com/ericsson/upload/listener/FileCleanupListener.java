/*
 * Removes abandoned uploads on a daily timer that starts with the web application. Each run first
 * checks that this node is the cluster master, so only one node cleans up. It then walks the base
 * upload folder for .part files and deletes the folder of any file not modified for nine hours.
 * The timer is cancelled when the context is destroyed.
 */
package com.ericsson.upload.listener;

import com.ericsson.upload.UploadManager;
import com.ericsson.upload.cluster.ClusterManager;
import com.ericsson.upload.settings.NeptuneSettingsLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileCleanupListener implements ServletContextListener {
    private static Logger logger = Logger.getLogger(FileCleanupListener.class);

    protected NeptuneSettingsLoader loader = new NeptuneSettingsLoader();
    protected UploadManager manager = UploadManager.getInstance();
    /**
     * Null until contextInitialized creates it, which is why contextDestroyed checks it first.
     */
    private Timer timer;
    
    @Override
    public void contextDestroyed(ServletContextEvent event) {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // Check if this is run on the master, and not elsewhere
                if (ClusterManager.isMaster()) {
                    cleanupPartialUploadedFiles();
                }
            }
        };

        try {
            timer = new Timer("CleanupTimer");
            // run once a day, first run after 10 minutes
            long schedule = 24L * 60 * 60 * 1000;
            // The first run comes after 600000 ms (10 minutes), then one every 86,400,000 ms;
            // scheduleAtFixedRate keeps later runs on that schedule even if one starts late.
            timer.scheduleAtFixedRate(timerTask, 600000L, schedule);
            logger.info("CleanupTimer started..");
        } catch (Exception e) {
            logger.error("error starting cleanup timer", e);
        }

    }

    private void cleanupPartialUploadedFiles()
    {

        try {
            // The base path is fetched from the settings service on each run, so a changed setting
            // applies from the next run.
            String baseUploadPath = loader.getBaseUploadPath();
            File dir = new File(baseUploadPath);
            String[] extension = {"part"};
            // A recursive search for files ending in .part at any depth below the base.
            Collection<File> files = FileUtils.listFiles(dir, extension, true);
            logger.debug("files found with .part extension : " + files.size());

            for (File file : files)
            {
                // partial uploads older than 9 hours are removed
                long gracePeriod = 9L * 60 * 60 * 1000;
                // The cutoff is now minus 32,400,000 ms. For example, a file last modified ten
                // hours ago is older than the cutoff and is removed, while one modified eight
                // hours ago stays.
                long cutoff = System.currentTimeMillis() - gracePeriod;

                if (FileUtils.isFileOlder(file, cutoff))
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    logger.debug("deleted file path : " + file.getAbsolutePath() + " :: last modified : " + sdf
                            .format(file.lastModified()));
                    // Removes the whole folder holding the .part file, the same folder the upload
                    // manager deletes on eviction.
                    FileUtils.deleteDirectory(file.getParentFile());
                }
            }
        } catch (Exception e) {
            // Any failure ends this run's loop, and the next scheduled run tries again.
            logger.error("error deleting partially uploaded files", e);
        }
    }

}

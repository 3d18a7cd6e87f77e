/*
 * Schedules a daily background job when the web application starts and cancels it when the
 * application shuts down. The job removes stale partial uploads. Each run compares this host's
 * address with the address of the first Hazelcast cluster member. On a match, it asks the settings
 * loader for the upload root and deletes the folder of each old ".part" file beneath it. The timer
 * field links start and shutdown, so contextDestroyed has something to cancel only after
 * contextInitialized created a timer.
 */
package com.ericsson.upload.listener;

import com.ericsson.upload.UploadManager;
import com.ericsson.upload.settings.NeptuneSettingsLoader;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.io.File;
import java.net.InetAddress;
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
	 * Set in contextInitialized and left null if Timer construction throws, which is why
	 * contextDestroyed checks it before cancelling.
	 */
	private Timer timer;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if(timer != null){
			timer.cancel();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		

		TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			
			// Every failure, such as an unreachable cluster or settings service, is logged here
			// rather than thrown out of run, because an exception escaping a TimerTask ends the
			// Timer thread and cancels all later runs.
			try {
				
				String resourceHostAddress = InetAddress.getLocalHost().getHostAddress();
			
				HazelcastInstance client = manager.getHazelcastClient();
				Cluster cluster = client.getCluster();
				// Uses whichever member the cluster's member set yields first; next() throws if
				// the set is empty, and the catch below logs that.
				Member master = cluster.getMembers().iterator().next();
				String masterHostAddress = master.getSocketAddress().getAddress().getHostAddress();
				
				// only the first cluster member runs the cleanup
				if(masterHostAddress.equals(resourceHostAddress)){
					cleanupPartialUploadedFiles();
				}
			} catch(Exception e){
				logger.error("error doing file cleanup", e);
			}
		}
	};
		
		try{
			timer = new Timer("CleanupTimer");
			long every24hours = 24*60*60*1000;
			// The first run comes after 600,000 ms (10 minutes), then every 86,400,000 ms (24
			// hours); fixed-rate timing counts from the scheduled start, so a delayed run is
			// followed by catch-up runs.
			timer.scheduleAtFixedRate(timerTask, 1000*60*10, every24hours);
			logger.info("CleanupTimer started..");
		}
		catch (Exception e){
			logger.error("error starting cleanup timer", e);
		}

	}
	
	private void cleanupPartialUploadedFiles(){
		try{
			String baseUploadPath  = loader.getBaseUploadPath();
			File dir = new File(baseUploadPath);
			String[] extension = {"part"};
			Collection<File> files = FileUtils.listFiles(dir, extension, true);
			
			logger.debug("files found with .part extension : "+files.size());
			
			for (File file : files) { 
				//delete the parent directory if the file is 9 hours or older
				long gracePeriod = 9*60*60*1000;
				// The cutoff is now minus 32,400,000 ms; for example, at 18:00 any ".part" file
				// last modified before 09:00 that day qualifies.
				long cutoff = System.currentTimeMillis() - gracePeriod;

				if (FileUtils.isFileOlder(file, cutoff)) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					logger.debug("deleted file path : "+ file.getAbsolutePath() +" :: last modified : "+sdf.format(file.lastModified()));
					// Deletes the whole containing directory, so every other file in that folder
					// is removed along with the partial file.
					FileUtils.deleteDirectory(file.getParentFile());
				}
			}
		
			} catch (Exception e) {
				logger.error("error deleting partially uploaded files", e);
			}
	}
}

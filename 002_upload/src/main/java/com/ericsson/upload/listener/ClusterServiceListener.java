/*
 * Ties cluster membership to the web application's lifecycle: the node joins when the servlet
 * context starts and leaves when the context is destroyed.
 */
package com.ericsson.upload.listener;

import com.ericsson.upload.cluster.ClusterManager;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class ClusterServiceListener implements ServletContextListener
{
    private static final Logger logger = Logger.getLogger(ClusterServiceListener.class);

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        // initiate state and join the cluster
        logger.info("Initializing cluster service listener...");
        try {
            // Failures are logged rather than thrown, so the application still starts without the
            // cluster.
            ClusterManager.init();
        } catch (Exception ex) {
            String msg = "Error while initializing the cluster service: " + ex.getMessage();
            logger.error(msg, ex);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        ClusterManager.destroy();
    }

}

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class Main {
    static JFrame frame;  // Declare frame globally
    static JLabel label;  // Declare label globally

    public static void main(String[] args) {
        // URL of the remote JAR file
        String remoteJarUrl = "http://updates.example:8445/WorkflowPulse.jar";

        // Create and show the main GUI on the Event Dispatch Thread (EDT)
        SwingUtilities.invokeLater(() -> {
            frame = new JFrame("Updating Application");
            // The window cannot be closed by the user; the process ends only through System.exit
            // after relaunching.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setSize(400, 100);
            frame.setLocationRelativeTo(null);

            JPanel panel = new JPanel();
            label = new JLabel("Updating... Please wait.");
            panel.add(label);
            frame.add(panel);

            frame.setVisible(true);
            frame.setResizable(false);
        });

        // Schedule a background task to download the updated JAR file after a 2-second delay
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Download in the background with a SwingWorker, then finish up in done()
                SwingWorker<Void, Void> updateWorker = new SwingWorker<Void, Void>() {
                    // Written in doInBackground and read in done, which runs only after
                    // doInBackground has returned.
                    boolean downloaded;  // Set once the whole new JAR file is downloaded

                    @Override
                    protected Void doInBackground() throws Exception {
                        label.setText("Updating... Please wait.");
                        try {
                            // Download the new JAR file
                            URL url = new URL(remoteJarUrl);
                            // Relative to the working directory; a file left by an earlier run is
                            // overwritten.
                            Path downloadPath = Paths.get("newWorkflowPulse.jar");
                            URLConnection connection = url.openConnection();
                            connection.setReadTimeout(30000);  // A stalled download fails after 30 seconds
                            // Files.copy returns the bytes written, and getContentLengthLong is -1
                            // when the server sends no length, so a short download is caught only
                            // when a length is given.
                            if (Files.copy(connection.getInputStream(), downloadPath, StandardCopyOption.REPLACE_EXISTING) < connection.getContentLengthLong()) {
                                throw new IOException("Download of " + remoteJarUrl + " ended early");
                            }
                            downloaded = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void done() {
                        label.setText(downloaded ? "Update complete. Relaunching..." : "Update failed. Relaunching...");
                        // Perform further actions after update completion
                        Executors.newSingleThreadScheduledExecutor().schedule(() -> {
                            // Close the updater GUI
                            frame.dispose();

                            // Replace the old JAR with the new JAR
                            try {
                                Path currentJarPath = Paths.get("WorkflowPulse.jar");
                                Path updatedJarPath = Paths.get("newWorkflowPulse.jar");
                                // Only a complete download replaces the current JAR, so a failed
                                // or partial file never overwrites it and the old JAR is
                                // relaunched instead.
                                if (downloaded) {
                                    // REPLACE_EXISTING is needed because WorkflowPulse.jar
                                    // normally already exists; without it the move would fail.
                                    Files.move(updatedJarPath, currentJarPath, StandardCopyOption.REPLACE_EXISTING);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Relaunch the application: the new JAR, or the old one if the download failed
                            try {
                                // Resolved against the working directory, the same place the JAR
                                // was moved to.
                                Runtime.getRuntime().exec("java -jar WorkflowPulse.jar");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Terminate the updater
                            System.exit(0);
                        }, 2, TimeUnit.SECONDS);
                    }
                };
                updateWorker.execute();
            }
        };

        executor.schedule(task, 2, TimeUnit.SECONDS);
        // The already scheduled task still runs after shutdown, and the executor thread then ends.
        executor.shutdown();
    }
}

// Stand-in for the WorkflowPulse application that the updater downloads and relaunches.
// Started as `java -jar WorkflowPulse.jar`, it writes which build it is (build.txt, packed
// into its jar) to launched.txt in its working folder, and ends.
import java.nio.file.Files;
import java.nio.file.Paths;

public class WorkflowPulse {
    public static void main(String[] args) throws Exception {
        Files.write(Paths.get("launched.txt"), WorkflowPulse.class.getResourceAsStream("/build.txt").readAllBytes());
    }
}

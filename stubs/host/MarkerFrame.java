// Stand-in for what the camera sees of the calibration screen: writes one raw grey 1280x720 frame
// (the camera stand-in's default size and the one-channel format of camera pids 315/316) holding
// ArUco markers 1-4 of dictionary 0 at the top-left, top-right, bottom-right and bottom-left.
// Run: java -cp /usr/share/java/opencv4/opencv-460.jar stubs/host/MarkerFrame.java <folder>
package host;

import java.io.File;
import java.nio.file.Files;

import org.opencv.aruco.Aruco;
import org.opencv.aruco.Dictionary;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.osgi.OpenCVNativeLoader;

public class MarkerFrame {

    public static void main(String[] args) throws Exception {
        // Loads the native library in the class loader of the OpenCV classes.
        new OpenCVNativeLoader().init();
        // The markers sit on plain white, square to the frame and free of blur or noise, unlike a
        // camera's view of a real screen.
        Mat frame = new Mat(720, 1280, CvType.CV_8UC1, new Scalar(255));
        int[][] places = {{200, 100}, {920, 100}, {920, 460}, {200, 460}};
        for (int id = 1; id <= 4; id++) {
            Mat marker = new Mat();
            Aruco.drawMarker(Dictionary.get(0), id, 160, marker);
            marker.copyTo(frame.submat(new Rect(places[id - 1][0], places[id - 1][1], 160, 160)));
        }
        byte[] bytes = new byte[1280 * 720];
        frame.get(0, 0, bytes);
        new File(args[0]).mkdirs();
        Files.write(new File(args[0], "frame0.raw").toPath(), bytes);
    }
}

package camera;

/**
 * Stand-in for the camera manager of the camera vendor's QR-scanner module, which no registry
 * serves. scanner.CaptureHost names it as a type only.
 */
public class CameraManager {
}

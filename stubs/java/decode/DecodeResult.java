package decode;

/**
 * Stand-in for the decode result of the camera vendor's QR-scanner module, which no registry
 * serves. scanner.CaptureHost names it as a type only.
 */
public class DecodeResult {
}

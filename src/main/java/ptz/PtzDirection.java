package ptz;

/** A direction of a camera's pan/tilt head, as the PTZ pad reports it. */
public enum PtzDirection {
    /**
     * The four sectors LcCloudRudderView tells apart; there are no diagonals.
     */
    Left, Right, Up, Down
}

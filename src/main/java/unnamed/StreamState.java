/*
 * States of a tunnel's streams; StreamPump sets CLOSED_OUT when its input reaches end of stream.
 */
package unnamed;

public enum StreamState
{
    NORMAL,
    CLOSED_IN,
    CLOSED_OUT
}

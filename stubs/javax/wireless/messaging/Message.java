/*
 * Stand-in for the WMA API (JSR 120) that MicroEmulator 2.0.4 lacks and no
 * served package provides: only the members that SmsSender calls.
 */
package javax.wireless.messaging;

public interface Message
{
}

/*
 * Declares an empty abstract class with no members or behaviour.
 */
package ai.brarelio.ar.core.videotexture;

public abstract class OutputFrameConstructorMarker {
}

/**
 * Marks a screen that takes the player's input.
 */
public interface Controllable
{
}

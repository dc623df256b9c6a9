/**
 * The sprite layers of a scene: 0 markers, 1 scenery, 2 pickups, 3 the player, 4 the player's
 * summons and shots, 5 enemies and bosses, 6 enemy shots, 7 markers and dialog sprites, 9 effects
 * and debris, 10 traps, 11 the save point, boxes and jump pads, 13 blinking sprites; 8 and 12 stay
 * empty. Sprites are added and removed at once, so the update loops walk each layer downward.
 */
public final class Board
{
    /**
     * Static: constructing a Board empties every layer for all code.
     */
    public static AnimatedSprite[][] actors;

    public Board()
    {
        actors = new AnimatedSprite[14][];
        for (int layer = 0; layer < actors.length; layer++)
            actors[layer] = new AnimatedSprite[0];
    }

    public static void addSprite(int layer, AnimatedSprite sprite)
    {
        int index = actors[layer].length;
        // Grows the layer by one slot at the end, filled next.
        actors[layer] = AnimatedSprite.insertAt(actors[layer], index, 1);
        actors[layer][index] = sprite;
    }

    public static void removeSprite(int layer, int index)
    {
        // Each removal builds a new array and moves later indices down by one; walking downward
        // keeps the indices still to visit valid.
        actors[layer] = AnimatedSprite.insertAt(actors[layer], index, -1);
    }

    // Removes the sprite from the layer; a sprite that is not there is ignored.
    public final void remove(int layer, AnimatedSprite sprite)
    {
        // Searches from the end, so a sprite listed twice loses only its last copy.
        for (int i = actors[layer].length - 1; i >= 0; i--)
        {
            if (actors[layer][i] == sprite)
            {
                removeSprite(layer, i);
                return;
            }
        }
    }

    // Links an effect and its owner both ways, so that either side can let the other go.
    public static void attachSprite(AnimatedSprite child, AnimatedSprite owner)
    {
        child.parent = owner;
        owner.parent = child;
    }

    public static void releaseParent(AnimatedSprite sprite)
    {
        // The sprite must have a parent; both links are cleared.
        sprite.parent.parent = null;
        sprite.parent = null;
    }

    /**
     * The indices, ascending, of the targets whose box targetBox overlaps box actorBox of the
     * actor (1 the body, 2 the attack). Hidden targets count too.
     */
    public static byte[] findHits(AnimatedSprite actor, int actorBox, AnimatedSprite[] targets, int targetBox, boolean lock)
    {
        byte[] hits = new byte[0];
        int left = actor.posX + actor.getMinX(actorBox);
        int top = actor.posY + actor.getMinY(actorBox);
        for (int i = 0; i < targets.length; i++)
        {
            AnimatedSprite target = targets[i];
            int targetLeft = target.posX + target.getMinX(targetBox);
            int targetTop = target.posY + target.getMinY(targetBox);
            // Edges that only touch are no hit: actor left 0 width 10 and target left 10 fail 10 <
            // 10.
            if (left < targetLeft + target.getBoxWidth(targetBox) && targetLeft < left + actor.getBoxWidth(actorBox)
                    && top < targetTop + target.getBoxHeight(targetBox) && targetTop < top + actor.getBoxHeight(actorBox))
            {
                hits = GameUtils.insertBytes(hits, hits.length, 1);
                hits[hits.length - 1] = (byte) i;
            }
        }
        return hits;
    }
}

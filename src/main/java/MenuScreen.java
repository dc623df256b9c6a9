/*
 * Runs the title prompt, the main menu, the save-slot list and the delete-confirm dialog as one
 * screen whose mode is Game.screenState. The constructor loads two image packs into Grids and
 * opens the menu. On each frame, gameLoop reads input for the current state and either schedules
 * the next state with Game.setPendingSub or jumps straight to screen 6. drawFrame paints the
 * mainPack backdrop and then the layer for that state. The selection field is shared by gameLoop
 * and paintSaveSlots, so state 5 acts on the slot left selected in state 4.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu screen driven by Game.screenState: 0 is the title prompt, 1 the main menu, 4 the save-slot list
 * and 5 the confirm dialog over that list.
 */
public final class MenuScreen implements Updatable
{
	/**
	 * Save-slot index, kept in 0..2 by the wrap in state 4. Nothing here resets it, so the list
	 * reopens on the last slot used and delete in state 5 uses it.
	 */
	private byte selection;
	public Grid mainPack;
	public Grid savePack;
	/**
	 * Static so that both static sureBack painters can share it. The constructor sets it to null,
	 * so the next paint after a new MenuScreen loads it again.
	 */
	public static Grid sureBackPack;
	
	public MenuScreen()
	{
		System.out.println("Start");
		mainPack= null;
		savePack=null;
		sureBackPack=null;
		// getImage reads by index from whichever pack is loaded, so each pack is loaded, read and
		// unloaded before the next one. mainPack gets images 0..8, and drawFrame uses index 8 as
		// the backdrop.
		GameUtils.loadResourcePack( "/mainMenu.pak" );
		mainPack = new Grid();
		for ( int i = 0; i < 9; i++ )
			mainPack.add(GameUtils.getImage( i ) );

		GameUtils.unloadResourcePack();
		
		GameUtils.loadResourcePack( "/gameSave.pak" );
		// Seven images used by paintSaveSlots: 0 is the slot frame, 1..3 the filled slots, 4 the
		// empty slot, 5 the mark under the list and 6 the selection highlight.
		savePack=new Grid();
		for (int i=0;i<7;i++)
            savePack.add(GameUtils.getImage(i));
		GameUtils.unloadResourcePack();
		// The second argument is GameUtils.mode on the first run and 0 after that.
		Game.openMenu( 0, ( Game.firstRun ? GameUtils.mode : 0 ), 100 );
	}

	public final void onEnter()
	{
	
	}


	public final void gameLoop()
	{
		// While paused, any press only clears the pause and the frame returns, so that press is
		// not also read by the current state.
		if (Game.paused)
        {
            if (Game.isPressed(-1))
                Game.paused = false;
            return;
        }
		switch ( Game.screenState )
		{
			case 0:
				// 片头，按任意键继续
				if ( Game.isPressed( -1 ) )
				{
                    GameScreen.playMusic(2);
					Game.setPendingSub(1);
				}
				break;
			case 1:
				// Only three menu results act here: -2 goes back to the title, 3 clears keepStats
				// and enters screen 6 at once, and 4 loads the save flags first so enabled and
				// slotStages are filled before the list is drawn. Any other result leaves the
				// state as it is.
				switch ( Game.updateMenu() )
				{
					case -2:
						Game.setPendingSub(0);
						break;

					case 3:
                        GameScreen.keepStats=false;
						Game.goToScreenNow( 6 );					
						break;
					case 4:
                        GameScreen.loadSaveFlags();
                        Game.setPendingSub(4);
                        break;
                	}
				break;
            case 3:
				break;
            case 4:
                if(Game.isPressed(4100))
                {
                    // Moves back one slot with wrap: selection 0 becomes -1, which is below 0, so
                    // it is set to 2.
                    selection=--selection<0?(byte)2:selection;
                }
                else if(Game.isPressed(8448))
                {
                    // Moves forward one slot with wrap: selection 2 becomes 3, which is above 2,
                    // so it is set to 0.
                    selection=++selection>2?(byte)0:selection;
                }
                else if(Game.isPressed(327712)||GameScreen.isLeftButtonHit())
                {
                    // Confirm on a slot whose enabled flag is false does nothing, and the list
                    // stays open.
                    if((GameScreen.enabled[0] && selection==0) || (GameScreen.enabled[1] && selection == 1) || ((GameScreen.enabled[2] && selection==2)))
                    {
                       GameScreen.fromSave=true;
                       // Load takes the record id, selection+2, while deleteSave in state 5
                       // takes the slot index itself.
                       GameScreen.loadSave(selection+2);
                       Game.goToScreenNow( 6 );
                    }                         
               	 }
                 else if(Game.isPressed(Button.SOFT_RIGHT)||GameScreen.isRightButtonHit())
                {
                    // Clears fromSave and returns to the main menu.
                    GameScreen.fromSave=false;
                    Game.setPendingSub(1);
                }
                else if(Game.isPressed(1)||(Game.isReleased(134217728) && GameScreen.isPointerInside(200, 2, 30, 30)))
                {
                    if((GameScreen.enabled[0] && selection==0) || (GameScreen.enabled[1] && selection == 1) || ((GameScreen.enabled[2] && selection==2)))
                        Game.setPendingSub(5);
                }
                break;
            case 5:
                if(Game.isPressed(Button.SOFT_LEFT)||(GameScreen.isLeftButtonHit()))
                {
                    // Deletes the slot chosen in state 4 and returns to the list with selection
                    // unchanged; the right soft key or button only returns.
                    GameScreen.deleteSave(selection);
                    Game.setPendingSub(4);
                }
                else if(Game.isPressed(Button.SOFT_RIGHT)||(GameScreen.isRightButtonHit()))
                {
                    Game.setPendingSub(4);
                }
				break;			
		}
	}

	public final void drawFrame(Graphics g)
	{
		Game.fillScreen( g, 0xff000000 );
		

		if ( Game.screenState == 0 || ( Game.screenState == 1 && ( ( ( 1 << Game.screenId ) & 25 ) != 0 ) ) )
			//if ((1 << State) & 25) != 0 , State in { 0, 3, 4, }
		{
			Game.fillScreen( g, 0xff000000 );
		}

		// mainPack is set in the constructor, so image 8 is drawn behind every state.
		if ( mainPack != null  )
            mainPack.drawItem(g, 8, Game.originX, Game.originY, Game.screenHeight, Game.screenHeight, 0, 20);
		switch ( Game.screenState )
		{
			case 0:
                // Blinks the prompt: with tick % 10 below 7 it shows on 7 of every 10 ticks, and
                // it is hidden while paused.
                if (!Game.paused && (GameUtils.tick % 10 < 7))
                	GameUtils.drawStringAligned(g, "按 任 意 键 继 续", 0xFFFFFFFF, 0xFF000000, Game.originX, Game.originY - 30, Game.screenWidth, Game.screenHeight, 170, 0x21);
                break;
			case 1:
				Game.paintMenu( g );
				break;			
            case 3:
				break;
            case 4:
                paintSaveSlots(g);
                Game.buildDialog(false, false);
                break;
            case 5:
                paintSaveSlots(g);
                // Dims the slot list with a 0xbb-alpha black layer before the question text and
                // the two sureBack images are drawn on top.
                GameUtils.fillColorRect(g, 0, 0, Game.screenWidth, Game.screenHeight, 0xbb000000);
                GraphicsUtil.drawOutlinedString(g, GameUtils.font, "确认删除存档？", 1, 0x1678E6, 0x92FFF6, (Game.screenWidth - GameUtils.font.stringWidth("确认删除存档？")) / 2, Game.screenHeight / 2 + 10, 0x14);
                paintSureBackFrame(g);
                paintSureBackOverlay(g);
                break;
            default:
				break;			
		}
	}


    private void paintSaveSlots(Graphics g)
    {
        boolean selectedflag = false;
        // oy centres a 190-pixel block vertically; with screenHeight 320 it is (320 - 190) / 2 =
        // 65, and the prompt sits 30 pixels above it.
        int oy = ((GameScreen.screenHeight - 190) / 2);
        GameUtils.fillColorRect(g, 0, 0, Game.screenWidth, Game.screenHeight, 0xbb000000);
        GraphicsUtil.drawOutlinedString(g, GameUtils.font, "请选择存档：", 1, 0x1678E6, 0x92FFF6, (Game.screenWidth - GameUtils.font.stringWidth("请选择存档：")) / 2, oy - 30, 0x14);
        // ah is half the highlight image height, so rows start at oy, oy + 2ah and oy + 4ah.
        // Frames are drawn one pixel below each row start and slot images three pixels below it.
        int ah = savePack.images[6].getHeight() / 2;
        g.drawImage(savePack.images[0], (Game.screenWidth - savePack.images[0].getWidth()) / 2, oy + 1, 0);
        g.drawImage(savePack.images[0], (Game.screenWidth - savePack.images[0].getWidth()) / 2, oy + ah * 2 + 1, 0);
        g.drawImage(savePack.images[0], (Game.screenWidth - savePack.images[0].getWidth()) / 2, oy + ah * 4 + 1, 0);
        switch (selection)
        {
            case 0:
                g.drawImage(savePack.images[6], (Game.screenWidth - savePack.images[6].getWidth()) / 2, oy, 0);
                break;
            case 1:
                g.drawImage(savePack.images[6], (Game.screenWidth - savePack.images[6].getWidth()) / 2, oy + ah * 2, 0);
                break;
            case 2:
                g.drawImage(savePack.images[6], (Game.screenWidth - savePack.images[6].getWidth()) / 2, oy + ah * 4, 0);
                break;
        }
        // An enabled slot shows its own image (1, 2 or 3) and its stage number as a label 20
        // pixels into the row. A disabled slot shows image 4 with no label, and the same pattern
        // repeats for slots 1 and 2.
        if (GameScreen.enabled[0])
        {
            if (selection == 0)
                selectedflag = true;
            g.drawImage(savePack.images[1], (Game.screenWidth - savePack.images[1].getWidth()) / 2, oy + 3, 0);
            GraphicsUtil.drawOutlinedString(g, GameUtils.font, "第" + GameScreen.slotStages[0] + "关", 1, 0x1678E6, 0x92FFF6, (GameScreen.screenWidth - GameUtils.font.stringWidth("第" + GameScreen.slotStages[0] + "关")) / 2, oy + 20, 0x14);
        }
        else
            g.drawImage(savePack.images[4], (Game.screenWidth - savePack.images[4].getWidth()) / 2, oy + 3, 0);
        if (GameScreen.enabled[1])
        {
            if (selection == 1)
                selectedflag = true;
            g.drawImage(savePack.images[2], (Game.screenWidth - savePack.images[2].getWidth()) / 2, oy + ah * 2 + 3, 0);
            GraphicsUtil.drawOutlinedString(g, GameUtils.font, "第" + GameScreen.slotStages[1] + "关", 1, 0x1678E6, 0x92FFF6, (GameScreen.screenWidth - GameUtils.font.stringWidth("第" + GameScreen.slotStages[1] + "关")) / 2, oy + ah * 2 + 20, 0x14);
        }
        else
        {
            g.drawImage(savePack.images[4], (Game.screenWidth - savePack.images[4].getWidth()) / 2, oy + ah * 2 + 3, 0);
        }
		
        if(GameScreen.enabled[2])
        {
            if (selection == 2)
                selectedflag = true;
            g.drawImage(savePack.images[3], (Game.screenWidth - savePack.images[3].getWidth()) / 2, oy + ah * 4 + 3, 0);
            GraphicsUtil.drawOutlinedString(g, GameUtils.font, "第" + GameScreen.slotStages[2] + "关", 1, 0x1678E6, 0x92FFF6, (GameScreen.screenWidth - GameUtils.font.stringWidth("第" + GameScreen.slotStages[2] + "关")) / 2, oy + ah * 4 + 20, 0x14);
        }
        else
        {
            g.drawImage(savePack.images[4], (Game.screenWidth - savePack.images[4].getWidth()) / 2, oy + ah * 4 + 3, 0);
        }

		// selectedflag is true only when the selected slot is enabled, so image 5 and the sureBack
		// frame show only when confirm can act. The overlay image is drawn in every case.
		if (selectedflag == true)
        {
            g.drawImage(savePack.images[5], (Game.screenWidth - savePack.images[5].getWidth()) / 2, oy + ah * 6 + 10, 0);
            paintSureBackFrame(g);
        }

        paintSureBackOverlay(g);
    }

    static public void paintSureBackFrame(Graphics g)
    {
        // Both sureBack painters hold the same lazy load, so whichever runs first loads the two
        // images.
        if (sureBackPack == null)
        {
            GameUtils.loadResourcePack("/sureback.pak");
            sureBackPack = new Grid();
            for (int i = 0; i < 2; i++)
                sureBackPack.add(GameUtils.getImage(i));
            GameUtils.unloadResourcePack();
        }
        // Draws image 1 over the screen area with anchor 36, while the overlay painter draws image
        // 0 with anchor 40.
        GameUtils.drawImageAnchored(g, sureBackPack.images[1], 0, 0, Game.screenWidth, Game.screenHeight, 0, 36);
    }

    static public void paintSureBackOverlay(Graphics g)
    {
        if (sureBackPack == null)
        {
            GameUtils.loadResourcePack("/sureback.pak");
            sureBackPack = new Grid();
            for (int i = 0; i < 2; i++)
                sureBackPack.add(GameUtils.getImage(i));
            GameUtils.unloadResourcePack();
        }
        GameUtils.drawImageAnchored(g, sureBackPack.images[0], 0, 0, Game.screenWidth, Game.screenHeight, 0, 40);
    }



}

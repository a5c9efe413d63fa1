/**
 * Menu ids and tables of the menu front end. Ids in the main and sub-menu lists index
 * strings[1]; ids in the option lists index strings[2].
 */
public interface GameConstants extends SpriteLayout
{
	/** Main menu: 0 play, 1 exit, 2 high score, 3 scores, 4 options, 5 help. */
	int[] menuAllLinks = { 0, 2, 3, 4, 5, 1 };
	/**
	 * menuNoPortal lacks 3, menuNoCommunity lacks 2, and menuNoLinks and menuDemo lack both.
	 */
	int[] menuNoPortal = { 0, 2, 4, 5, 1 };
	int[] menuNoCommunity = { 0, 3, 4, 5, 1 };
	int[] menuNoLinks = { 0, 4, 5, 1 };
	int[] menuDemo = { 0, 4, 5, 1 };

	/** Sub-menu: 6 new, 7 continue, 8 two phones, 9 custom game, 10 credits, 11 records. */
	int[] subMenuBtOnBombs = { 7, 6, 8, 9, 11, 10 };
	/**
	 * The BtOff lists lack 8 and the NoBombs lists lack 7; the demo list keeps only new and
	 * credits.
	 */
	int[] subMenuBtOffBombs = { 7, 6, 9, 11, 10 };
	int[] subMenuBtOnNoBombs = { 6, 8, 9, 11, 10 };
	int[] subMenuBtOffNoBombs = { 6, 9, 11, 10 };
	int[] subMenuDemo = { 6, 10 };

	/** Options: 0 fast mode, 1 music, 2 volume, 3 difficulty, 4 language. */
	int[] langMenuMulti = { 0, 1, 2, 3, 4 };
	int[] langMenuSingle = { 0, 1, 2, 3 };

	/** In-game settings: music, volume, difficulty, then 5 back to the game. */
	int[] settingsMenuIds = { 1, 2, 3, 5 };

	/** Level names in strings[3]. */
	int[] levelLabelIndex = { 5, 6, 7, 8, 9, 10 };

	String unlimitedText = "--:--";

	/** Palette of each player colour, with the CRC of its PLTE chunk after it. */
	byte[][] spriteKeys = {
		{ -1, -1, -1, -89, -60, 27, -56 },
		{ -26, 40, 40, 98, -3, -105, -104 },
		{ 40, 90, -26, -104, 25, -40, 17 },
		{ 40, -76, 60, 62, -30, 61, -71 },
	};
}

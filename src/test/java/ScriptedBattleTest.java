import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptedBattleTest {
    @Test
    public void theTrainersBattleIsWonByAttackingAndHisScriptPaysAfterwards() {
        Phone.newGame();
        Phone.sparWithTheTrainer();
        // Sparring always brings one enemy, of kind 3.
        assertEquals(1, BattleScene.enemyUnits.length);
        assertEquals(3, BattleScene.enemyUnits[0].kind);
        // Record the enemy's gold now. After the win, gold must equal it plus the 50 the trainer's
        // script pays.
        int enemyGold = BattleScene.enemyUnits[0].gold;
        // the attribute help list of command 1, paged, and back to the ring
        Phone.waitBattleState(2);
        // the first battle of a new game explains the ring first
        assertTrue(GameScreen.messages.size() > 0);
        Phone.closeMessagesOnly();
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        assertEquals(12, Phone.battleState());
        // The help list of command 1 holds 11 entries.
        assertEquals(11, GameScreen.instance.itemList.size());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertEquals(13, Phone.battleState());
        Phone.press(Phone.OK);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, Phone.battleState());
        Phone.fight();
        assertEquals(1, BattleScene.battleResult);
        assertEquals("武师：好身手！", ((String[]) GameScreen.messages.elementAt(0))[1]);
        Phone.closeMessages();
        assertEquals(enemyGold + 50, GameWorld.gold);
        // After his script the trainer leaves the player at column 11, row 13.
        assertEquals(12 - 1, Phone.col());
        assertEquals(13, Phone.row());
    }

    @Test
    public void aSkillAndAnItemAreUsedFromTheCommandRing() {
        Phone.newGame();
        // Add three of item 0, so one use in battle leaves exactly 2.
        GameWorld.addItem(GameWorld.itemList, GameWorld.items, 0, 3, true);
        Phone.closeMessages();
        Fighter hero = GameWorld.roles[0];
        // Set hp to 100 so that any healing shows as hp above 100.
        hero.hp = 100;
        Phone.sparWithTheTrainer();
        // skills: left on the ring, the first one is the heal, on the hero himself
        Phone.waitBattleState(2);
        Phone.closeMessagesOnly();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.OK);
        assertEquals(10, Phone.battleState());
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        Phone.frames(10);
        // The heal is skill 2, and its cost comes out of full mp.
        assertEquals(hero.maxMp - GameWorld.skills[2].mpCost, hero.mp);
        assertTrue(hero.hp > 100);
        // items: right on the ring, the first one, on the hero
        Phone.waitBattleState(2);
        Phone.closeMessagesOnly();
        hero.hp = 100;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.OK);
        assertEquals(7, Phone.battleState());
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        Phone.frames(30);
        assertEquals(2, GameWorld.countItem(GameWorld.itemList, 0));
        assertTrue(hero.hp > 100);
        // Finish the battle so the test does not end inside it.
        Phone.fight();
    }
}

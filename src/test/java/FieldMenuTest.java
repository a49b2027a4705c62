/*
 * Drives the field menu that the right soft key opens on the map, using a new game's chest gifts
 * as stock. Each test walks the menu with Phone presses and then reads the shared GameWorld lists
 * and the hero's Fighter fields. The root entries used through menu(row) are items at 1, skills at
 * 2, equipment at 3, souls at 4 and talents at 5. Other tests cover the countdown gift, claimed
 * with key code 51 (the '3' key), and a healing skill learnt from the trainer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldMenuTest {
    // A new game, the chest opened: 3 potions, an iron sword, 2 attack souls.
    private static void withTheChestsGifts() {
        Phone.newGame();
        Phone.step(Phone.RIGHT);
        Phone.step(Phone.UP);
        Phone.step(Phone.OK);
        Phone.closeMessages();
    }

    // Opens the field menu on entry `row` of its root list.
    private static void menu(int row) {
        Phone.press(Phone.SOFT_RIGHT);
        // Each DOWN moves one entry, and row 0 is the top entry.
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.OK);
    }

    @Test
    public void aPotionHealsAMemberAndIsRefusedAtFullHealth() {
        withTheChestsGifts();
        Fighter hero = GameWorld.roles[0];
        menu(1);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        // The first use at full health is refused, so there are still three potions.
        assertEquals(3, GameWorld.countItem(GameWorld.itemList, 0));
        assertEquals(hero.maxHp, hero.hp);
        hero.hp = 10;
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        // The potion heals 200 plus 20% of max HP; with maxHp 500, for example, 10 + 200 + 100 =
        // 310.
        assertEquals(10 + 200 + hero.maxHp * 20 / 100, hero.hp);
        assertEquals(2, GameWorld.countItem(GameWorld.itemList, 0));
        // the fruit gives a potential point
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        // One starting point plus one from the fruit gives 2.
        assertEquals(2, hero.talentPoints);
        assertEquals(0, GameWorld.countItem(GameWorld.itemList, 11));
    }

    @Test
    public void theSwordIsEquippedAndTakenOff() {
        withTheChestsGifts();
        Fighter hero = GameWorld.roles[0];
        int attack = hero.attack;
        menu(3);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        assertEquals(0, hero.equipment[0][0]);
        // The sword adds 10 attack, and equipping moves it out of equipList.
        assertEquals(attack + 10, hero.attack);
        assertEquals(0, GameWorld.equipList.size());
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        // -1 marks an empty slot, and taking the sword off returns it to the list.
        assertEquals(-1, hero.equipment[0][0]);
        assertEquals(attack, hero.attack);
        assertEquals(1, GameWorld.equipList.size());
    }

    @Test
    public void anAttackSoulIsInlaidIntoTheSword() {
        withTheChestsGifts();
        // This short array is the sword object held in the list, so the inlay shows up through it:
        // index 1 is the stat that the soul raises and index 6 is the capacity the soul uses.
        short[] sword = (short[]) GameWorld.equipList.elementAt(0);
        menu(4);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        // + its power at level 0, for a capacity of 3 at grade 1
        assertEquals(10 + GameWorld.souls[0].power, sword[1]);
        // Capacity 10 minus the 3 a grade-1 soul takes leaves 7.
        assertEquals(10 - 3, sword[6]);
        assertEquals(1, GameWorld.countItem(GameWorld.soulList, 0));
    }

    @Test
    public void aSoulIsRefusedByEquipmentItDoesNotSuitOrThatIsFull() {
        withTheChestsGifts();
        short[] sword = (short[]) GameWorld.equipList.elementAt(0);
        // a defence soul suits no weapon
        GameWorld.addSoul(1, 0, 0, 1, false);
        menu(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertEquals(1, GameWorld.countItem(GameWorld.soulList, 1));
        assertEquals(10, sword[1]);
        // an attack soul does, but not without capacity
        sword[6] = 2;
        Phone.press(Phone.UP);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        assertEquals(10, sword[1]);
        assertEquals(2, GameWorld.countItem(GameWorld.soulList, 0));
    }

    @Test
    public void aPotentialPointRaisesATalentOnlyWhileThereIsOne() {
        Phone.newGame();
        Fighter hero = GameWorld.roles[0];
        int maxHp = hero.maxHp;
        assertEquals(1, hero.talentPoints);
        // the third talent raises the maximum health
        menu(5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.OK);
        assertEquals(1, hero.talentLevels[2][1]);
        assertEquals(0, hero.talentPoints);
        assertTrue(hero.maxHp > maxHp);
        // A second OK with no points left changes nothing.
        Phone.press(Phone.OK);
        assertEquals(1, hero.talentLevels[2][1]);
        assertEquals(0, hero.talentPoints);
    }

    @Test
    public void theGiftIsClaimedWithThreeOnceTheTimerRunsOut() {
        Phone.newGame();
        // The timer is started close to its end so that 30 frames run it out.
        GameScreen.instance.world.timerTick = 1490;
        Phone.frames(30);
        assertTrue(GameWorld.timerDone);
        assertEquals("按3号键领取礼物", ((String[]) GameScreen.messages.elementAt(0))[1]);
        Phone.press(Phone.OK);
        int gold = GameWorld.gold, exp = GameWorld.roles[0].exp, items = GameWorld.itemList.size();
        Phone.press(51);
        assertTrue(!GameWorld.timerDone);
        // Claiming the gift restarts the timer near zero.
        assertTrue(GameScreen.instance.world.timerTick < 10);
        assertTrue(GameWorld.gold > gold || GameWorld.roles[0].exp > exp || GameWorld.itemList.size() > items);
    }

    @Test
    public void aHealingSkillLearntFromTheTrainerCostsItsMana() {
        Phone.newGame();
        Phone.learnFromTheTrainer();
        // no sparring
        Phone.step(Phone.DOWN);
        Phone.step(Phone.OK);
        Fighter hero = GameWorld.roles[0];
        hero.hp = 50;
        menu(2);
        Phone.press(Phone.OK);
        Phone.press(Phone.OK);
        // The skill heals 30% of max HP; with maxHp 400, for example, 50 + 120 = 170.
        assertEquals(50 + hero.maxHp * 30 / 100, hero.hp);
        assertEquals(hero.maxMp - GameWorld.skills[2].mpCost, hero.mp);
    }
}

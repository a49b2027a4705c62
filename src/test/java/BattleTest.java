/*
 * Runs whole battles through the Phone helper: a new game, a walk into the bomb on stage 0, then
 * repeated attack presses until the screen leaves battle mode. Mode 20 is the battle and 7 the
 * walkable map, and battleResult is 1 on a win and -1 on a loss. Tests read gold, experience and
 * hit points from the shared static GameWorld and BattleScene fields, so each one starts with
 * Phone.newGame. The paid flags on GameScreen are static too, and they are cleared after every
 * test so triple rewards cannot leak into the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
    @After
    public void unpaid() {
        GameScreen.hasPending = false;
        GameScreen.enabled = false;
    }

    @Test
    public void aRoamingBombStartsABattleAgainstTheStagesEnemies() {
        Phone.newGame();
        Phone.meetTheBomb();
        assertEquals(20, GameScreen.mode);
        assertTrue(BattleScene.enemyUnits.length >= 1);
        for (int i = 0; i < BattleScene.enemyUnits.length; i++) {
            int kind = BattleScene.enemyUnits[i].kind;
            assertTrue(kind == 3 || kind == 4);
            // the soul avatar bomb doubles the enemy
            assertEquals("魂之化身", BattleScene.enemyUnits[i].kindName);
        }
        assertEquals(GameWorld.roles[0], BattleScene.playerUnits[0]);
    }

    @Test
    public void winningByAttackingPaysAndReturnsToWhereHeStood() {
        Phone.newGame();
        Phone.meetTheBomb();
        // The tile position is read before the fight so the return spot can be compared
        // afterwards.
        int col = Phone.col(), row = Phone.row();
        int gold = GameWorld.gold;
        int enemyGold = 0;
        for (int i = 0; i < BattleScene.enemyUnits.length; i++) {
            enemyGold += BattleScene.enemyUnits[i].gold;
        }
        Phone.fight();
        assertEquals(1, BattleScene.battleResult);
        assertEquals(7, GameScreen.mode);
        assertEquals(0, GameWorld.stageId);
        assertEquals(col, Phone.col());
        assertEquals(row, Phone.row());
        // unpaid: gold is not tripled
        assertEquals(gold + enemyGold, GameWorld.gold);
        assertTrue(GameWorld.roles[0].exp > 0 || GameWorld.roles[0].level > 1);
        // the bomb that started it is finished: no new battle, and he walks away
        Phone.frames(40);
        assertEquals(7, GameScreen.mode);
        Phone.step(Phone.UP);
        assertEquals(row - 1, Phone.row());
    }

    @Test
    public void aSlainMonsterFallsOnceAndThenStaysStill() {
        Phone.newGame();
        Phone.meetTheBomb();
        Phone.waitBattleState(2);
        // the battle holds still while the fighters go on moving
        BattleScene.paused = true;
        Fighter enemy = BattleScene.enemyUnits[0];
        // Damage equal to the current hp takes the enemy to zero.
        enemy.receiveHit(enemy.hp, false, false, true);
        Phone.frames(40);
        int x = enemy.posX;
        Phone.frames(20);
        BattleScene.paused = false;
        // posX is unchanged after 20 more frames, so the fall happened once and stopped.
        assertEquals(x, enemy.posX);
    }

    @Test
    public void paidTripleGoldAndExperienceOnlyWhenSet() {
        Phone.newGame();
        GameScreen.hasPending = true;
        GameScreen.enabled = true;
        Phone.meetTheBomb();
        int enemyGold = 0, enemyExp = 0;
        for (int i = 0; i < BattleScene.enemyUnits.length; i++) {
            enemyGold += BattleScene.enemyUnits[i].gold;
            enemyExp += BattleScene.enemyUnits[i].exp;
        }
        int level = GameWorld.roles[0].level;
        Phone.fight();
        // Triple pay is 3 times the summed enemy gold, counted from a new game's gold of 0.
        assertEquals(3 * enemyGold, GameWorld.gold);
        // Experience is compared only when no level-up happened, since a level-up changes exp.
        if (GameWorld.roles[0].level == level) {
            assertEquals(3 * enemyExp, GameWorld.roles[0].exp);
        }
    }

    @Test
    public void aLostBattleGoesStraightBackToTheMap() {
        Phone.newGame();
        // One hit point and no dodge, so the enemy's first hit ends the battle as a loss.
        GameWorld.roles[0].hp = 1;
        GameWorld.roles[0].dodgeRate = 0;
        Phone.meetTheBomb();
        Phone.fight();
        assertEquals(-1, BattleScene.battleResult);
        assertEquals(7, GameScreen.mode);
        assertEquals(0, GameWorld.roles[0].hp);
    }

    @Test
    public void enoughExperienceFromAWinRaisesTheLevel() {
        Phone.newGame();
        Fighter hero = GameWorld.roles[0];
        hero.exp = hero.expNeeded - 1;
        Phone.meetTheBomb();
        Phone.fight();
        assertTrue(hero.level > 1);
        assertTrue(hero.exp < hero.expNeeded);
    }

    @Test
    public void hitsDoubleOnACritNeverFallBelowOneAndMissOnADodge() {
        Phone.newGame();
        Phone.meetTheBomb();
        Fighter enemy = BattleScene.enemyUnits[0];
        enemy.hp = 100;
        enemy.dodgeRate = 0;
        // A crit doubles 10 to 20, so 100 becomes 80.
        enemy.receiveHit(10, true, true, false);
        assertEquals(80, enemy.hp);
        // Zero damage still costs 1 hp: 80 becomes 79.
        enemy.receiveHit(0, false, true, false);
        assertEquals(79, enemy.hp);
        // A dodge rate of 100 makes the hit miss: hp stays 79 and lastDamage is 0.
        enemy.dodgeRate = 100;
        enemy.receiveHit(10, false, true, false);
        assertEquals(79, enemy.hp);
        assertEquals(0, enemy.lastDamage);
    }
}

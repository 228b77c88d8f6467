package act_02;

/**
 * Player character. Its movement is a state machine: setState picks the velocity for each state,
 * and input, scripts and collisions then move it between states.
 */
public class Player2 extends BoardActor {

    /**
     * Every skill and equip slot starts at -1, which the code reads as empty. recalcStats runs
     * once here, at level 1.
     */
    public Player2() {
        this.mode = 0;
        this.setState(STATE_STAND);
        this.setFlag((byte) 0, (byte) 1);
        this.level = 1;
        this.recalcStats();
        this.spriteSet = 0;
        this.gold = 0;
        this.exp = 0;

        // addSkill, removeItem and countSkill all depend on unused bag slots holding -1.
        for (int i = 0; i < this.skillSlots.length; ++i) {
            this.skillSlots[i] = -1;
        }

        for (int i = 0; i < this.actors1.length; ++i) {
            this.actors1[i] = -1;
        }

        this.active = true;
    }

    /**
     * In game mode 3 the player is fully frozen: no animation, no flicker and no regeneration.
     */
    void update() {
        if (Sprite.game.gamePhase != 3) {
            this.stepAnimation();
            this.updateFlicker();
            this.regenerate();
            if (Sprite.game.gamePhase == 4) {
                this.updateScript();
            }
        }

    }

    /**
     * attackTimer 0 means no flicker. Any other value counts up once per tick and toggles
     * visibility on each tick. STATE_HURT starts it at 1, so the flicker lasts about 29 ticks
     * and always ends with the sprite visible.
     */
    void updateFlicker() {
        if (this.attackTimer != 0) {
            ++this.attackTimer;
            if (this.attackTimer % 2 == 0) {
                this.visible = true;
            } else {
                this.visible = false;
            }

            if (this.attackTimer >= 30) {
                this.attackTimer = 0;
                this.visible = true;
            }
        }

    }

    /**
     * Turns one key code per tick into state changes. Codes 8, 11 and 13 cast the skill equipped
     * in slots 3, 4 and 2. Any other code, including 0, stops walking and climbing and cancels the
     * horizontal drift while falling.
     */
    void handleKey(int keyState) {
        // true while the same key is held from the previous call.
        boolean released = this.isKeyHeld(keyState);
        switch (keyState) {
            case 1: // up
                switch (this.command) {
                    case 0: // state_stand
                        if (!released) {
                            this.setState((byte) 5); // state_hurt.
                        }
                        break;
                    case 1: // state_walk
                        this.setState((byte) 4); // state_attack.
                        break;
                    case 2: // state_jump
                        if (this.checkCell(4, 1)) {
                            this.setState((byte) 0); // state_stand.
                        }
                        break;
                    case 4: // state_attack
                        if (!released) {
                            this.setState((byte) 4); // state_attack.
                        }
                        break;
                    case 5: // state_hurt
                        if (!released) {
                            this.setState((byte) 5); // state_hurt
                        }
                        break;
                }
                break;
            case 2: // down
                switch (this.command) {
                    case 0: // state_stand.
                        this.setState((byte) 2); // state_jump.
                        break;
                    case 2: // state_jump
                        // The second branch runs only for a fresh press. A held key falls through
                        // unless the player is attached and the key has repeated more than once.
                        if (this.isAttached() && (!released || this.repeatCount > 1)) {
                            this.setState((byte) 3); // state_fall.
                        } else if (!released) {
                            this.setState((byte) 7); // state_crouch.
                        }
                        break;
                }
                break;
            case 3: // left
                switch (this.command) {
                    case 0: // state_stand.
                        if (this.getFlag((byte) 0) == 1) { // flip image.
                            this.setFlag((byte) 0, (byte) 0); // flip image.
                        }
                        this.setState((byte) 1); // move.
                        break;
                    case 2: // state_jump
                        if (this.getFlag((byte) 0) == 1) { // flip image.
                            this.setFlag((byte) 0, (byte) 0); // flip image.
                        } else if (this.checkCell(4, 1)) {
                            this.setState((byte) 1); // state_walk.
                        }
                        break;
                    case 3: // state_fall
                        if (this.getFlag((byte) 0) == 1) { // flip image.
                            this.setFlag((byte) 0, (byte) 0); // flip image.
                        } else {
                            this.dx = -6;
                        }
                        break;
                }
                break;
            case 4: // right
                switch (this.command) {
                    case 0: // state_stand
                        if (this.getFlag((byte) 0) == 0) { // if not flip-image.
                            this.setFlag((byte) 0, (byte) 1); // flip-image.
                        }
                        this.setState((byte) 1); // walk
                        break;
                    case 2: // state_jump
                        if (this.getFlag((byte) 0) == 0) { // not flip image.
                            this.setFlag((byte) 0, (byte) 1); // flip image
                        } else if (this.checkCell(4, 1)) {
                            this.setState((byte) 1); // walk.
                        }
                        break;
                    case 3: // state_fall
                        if (this.getFlag((byte) 0) == 0) { // not flip-image.
                            this.setFlag((byte) 0, (byte) 1); // flip
                        } else {
                            this.dx = 6;
                        }
                        break;
                }
                break;
            case 7: // attack
                switch (this.command) {
                    case 0: // state_stand
                    case 3: // state_fall
                    case 4: // state_attack
                    case 5: // state_hurt
                        if (!released) {
                            this.setState((byte) 8); // state_guard
                        }
                        break;
                    case 8: // state_guard
                        // held near the end of the sequence: chain to the next state.
                        if (!released && this.frameTick > this.sequence.length - 3) {
                            this.pendingSpawn = true;
                        }
                        break;
                    case 9:
                        if (!released && this.frameTick > this.sequence.length - 3) {
                            this.pendingSpawn = true;
                        }
                        break;
                }
                break;
            case 8:
                if (this.actors1[3] != -1) { // skill in slot 3.
                    this.castSpell(this.actors1[3]);
                }
                break;
            case 9:
                switch (this.command) {
                    case 0: // state_stand
                    case 2: // state_jump
                        if (!released) {
                            if (this.getFlag((byte) 0) == 1) { // flip-image.
                                this.setFlag((byte) 0, (byte) 0); // flip-image.
                            }
                            this.setState((byte) 4); // state_attack
                        }
                        break;
                    case 4:
                    case 5:
                        if (!released) {
                            this.setState((byte) 4);
                        }
                        break;
                }
                break;
            case 10:
                switch (this.command) {
                    case 0: // state_stand
                    case 2: // state_jump
                        if (!released) {
                            if (this.getFlag((byte) 0) == 0) {
                                this.setFlag((byte) 0, (byte) 1); // flip image.
                            }
                            this.setState((byte) 4); // set attack state.
                        }
                        break;
                    case 4: // state_attack
                    case 5: // state_hurt
                        if (!released) {
                            this.setState((byte) 4); // go back to attack state.
                        }
                        break;
                }
                break;
            case 11:
                if (this.actors1[4] != -1) { // skill in slot 4.
                    this.castSpell(this.actors1[4]);
                }
                break;
            case 13:
                if (this.actors1[2] != -1) { // skill in slot 2.
                    this.castSpell(this.actors1[2]);
                }
                break;
            default:
                switch (this.command) {
                    case 1: // walking
                    case 6: // climbing
                        this.setState((byte) 0); // back to idle.
                        break;
                    case 3: // state_fall
                        this.dx = 0;
                        break;
                }
        }

        // check repeat status.
        if (this.lastKey == keyState) { // the same key again.
            ++this.repeatCount;
        } else {
            this.repeatCount = 0;
        }
        this.lastKey = keyState; // record the current key.
    }

    /**
     * The table row must have 1 in column 0. Column 2 holds the mana cost and column 3 the bullet
     * power. The spell is refused, with no state change, when mp would go below zero. Exactly
     * reaching 0 is allowed.
     */
    void castSpell(int spellId) {
        if (Sprite.data.personTable3[spellId][0] == 1) { // entry is a castable spell.
            short cost = Sprite.data.personTable3[spellId][2]; // mana cost.
            short power = Sprite.data.personTable3[spellId][3]; // spell power.
            if (this.mp - cost >= 0) { // if enough mana to cast magic.
                this.mp = (short) (this.mp - cost); // reduce mana.
                this.setState((byte) 13);
                switch (spellId) {
                    case 9:
                        for (int i = 0; i < 3; ++i) {
                            // The bullet id is the distance from 5 of the signed value from
                            // toSigned(10).
                            int id = Math.abs(this.toSigned(10) - 5);
                            // Spell 9 fires three bullets stacked 20 px apart: at y, y-20
                            // and y-40.
                            Bullet.create(id, 15 - i, power, this.x, this.y - 20 * i - 0, 6, Sprite.game.widgets);
                        }
                        break;
                    case 10:
                        int[] ballId = new int[]{12, 18, 13};
                        for (int i = 0; i < 3; ++i) {
                            int id = Math.abs(this.toSigned(10) - 10);
                            Bullet.create(id, ballId[i], power, this.x, this.y - 12 * i - 10, 5, Sprite.game.widgets);
                        }
                        break;
                    case 11:
                        int id = Math.abs(this.toSigned(10) - 10);
                        Bullet.create(id, 15, power, this.x, this.y - 25, 8, Sprite.game.widgets);
                        break;
                }
            }
        }

    }

    /**
     * Sets the velocity for the new state, then restarts its animation at frame 0. The two early
     * returns leave command, sequence and frame unchanged, so the old state keeps running.
     */
    void setState(byte newCommand) {
        switch (newCommand) {
            case STATE_STAND:
                this.dx = 0;
                this.dy = 0;
                // Standing resets the counter that limits STATE_LEAP and STATE_JUMP to two in a
                // row.
                this.repeats = 0;
                break;
            case STATE_WALK: // state_walk.
                this.dx = toSigned(12); // move.
                this.dy = 0;
                break;
            case STATE_FALL: // state_fall.
                this.dx = 0;
                this.dy = 1;
                break;
            case STATE_LEAP:
                ++this.repeats;
                if (this.repeats > 2) { // at most two in a row.
                    return;
                }
                // flags2 is static, so bit 1 is shared by every player instance. checkInteractions
                // sets it on the scene 5 button.
                if (this.repeats == 2 && (flags2 & 1) == 0) { // second one needs flag bit 1.
                    return;
                }
                this.dx = toSigned(9);
                this.dy = -27;
                break;
            case STATE_JUMP:
                ++this.repeats;
                if (this.repeats > 2) { // at most two in a row.
                    return;
                }
                if (this.repeats == 2 && (this.flags2 & 1) == 0) { // second one needs flag bit 1.
                    return;
                }
                this.dy = -30;
                break;
            case STATE_PUSH:
                this.dx = toSigned(6);
                this.dy = 0;
                break;
            case STATE_SLIDE:
                this.dx = toSigned(30);
                this.dy = 0;
                break;
            case STATE_HURT:
                // This turns on the flicker. Hits are ignored while attackTimer is non-zero.
                this.attackTimer = 1; // turn on flicker mode
                if (this.dy != 0) { // in the air.
                    this.dx = 0; // no move forward.
                    // A hit in mid-air always sends the player downward at the current speed,
                    // whichever way it was moving.
                    this.dy = Math.abs(this.dy); // go downwards.
                } else {
                    this.dx = -this.toSigned(3); // move back a bit.
                }
                break;
            case STATE_ROLL: // state_roll.
                this.dx = -this.toSigned(3); // move back a bit.
                break;
            default:
                this.dy = 0;
                this.dx = 0;
        }

        this.command = newCommand; // set command.
        // pick up animating sequence.
        this.sequence = Sprite.data.drawShapes[this.spriteSet][this.command];
        this.frameTick = 0; // reset frame.
        this.frameIndex = this.sequence[this.frameTick]; // pick up first step.
    }

    /*
     * This function is to set character position.
     */
    void syncPosition() {
        // Movement is committed only when game.state is 5. In any other state x and y keep
        // their values, even though nextX and nextY have already been computed.
        if (Sprite.game.state != 5) { // only proceed in state 5.
            return; // otherwise, return.
        }

        // The order matters: velocity first, then collision resolution against nextX and nextY,
        // then the commit.
        applyAcceleration();

        resolveAxes();

        // set position pos = next pos.
        this.x = nextX;
        this.y = nextY;
    }

    void stepAnimation() {
        // check if animation is end
        if (this.frameTick >= this.sequence.length) { // if is out of length.
            this.frameTick = 0; // repeat animation.
            switch (this.command) {
                case 8: // state_guard
                    if (this.pendingSpawn) {
                        setState((byte) 9);
                        this.pendingSpawn = false;
                    } else {
                        this.setState((byte) 0);
                    }
                    break;
                case 9:
                    if (this.pendingSpawn) {
                        setState((byte) 10);
                        this.pendingSpawn = false;
                    } else {
                        this.setState((byte) 0);
                    }
                    break;
                case 10:
                case 11: // state_special.
                case 13:
                    this.setState((byte) 0); // back to normal.
                    break;
                case 12: // level up
                    setState((byte) 0);
                    // The level-up notice is raised only after the level-up animation has
                    // finished.
                    Sprite.game.handleAction((byte) 10);
                    break;
                case 14: // state_roll
                    this.setState((byte) 0);
                    this.visible = false; // make sprite invisible.
                    // Rolling is a one-shot exit: the sprite hides and the scene is marked
                    // finished.
                    Sprite.game.fadingIn = true; // set scene is finish.
                    Sprite.game.wipeHeight = 115;
                    break;
            }
        }
        // refresh the animation step.
        this.frameIndex = this.sequence[this.frameTick];

        // attack while in states 8, 9 and 10.
        if (this.command == 8 || this.command == 9 || this.command == 10) {
            this.tryAttack();
        }

        // checkInteractions recomputes nextX and nextY from dx and dy. syncPosition must come
        // after it.
        this.checkInteractions();

        this.syncPosition();
    }

    /**
     * In the airborne states (2, 3, 4, 5, 11) the dy axis is resolved before the dx axis. In every
     * other state it is the other way round.
     */
    void resolveAxes() {
        switch (this.command) {
            case 2: // state_jump
            case 3: // state_fall
            case 4: // state_attack
            case 5: // state_hurt
            case 11: // state_special
                this.resolveVertical();
                this.resolveHorizontal();
                break;
            default:
                this.resolveHorizontal();
                this.resolveVertical();
                break;
        }

    }

    // next position along dx.
    void resolveHorizontal() {
        if (this.dx != 0) {
            // check if there is an obstacle in the next position.
            if (this.findMoveTarget(0)) {
                switch (this.command) {
                    case 1: // state_walk.
                        this.setState((byte) 0); // back to standing-state.
                        break;
                    case 7: // state_crouch.
                        this.setState((byte) 2); // set jump-state.
                        break;
                }
            }
        } else {
            this.settleAxis(0);
        }
    }

    // next position along dy.
    void resolveVertical() {

        if (this.dy < 0) { // moving up.
            // check if there is an obstacle in the next position.
            if (this.findMoveTarget(1)) {
                switch (this.command) {
                    case 4: // state_attack
                    case 5: // state_hurt
                        // This is set to 1, not 0. A dy of 0 would send the next resolve into the
                        // grounded branch instead of the falling one.
                        this.dy = 1; // start going down.
                        break;
                }
            }
        } else if (this.dy > 0) { // moving down.
            // if there is an obstacle in the next position.
            if (this.findMoveTarget(1)) {
                switch (this.command) {
                    case 3: // state_fall
                    case 4: // state_attack
                    case 5: // state_hurt
                        this.setState((byte) 0); // back to idle
                        break;
                    case 7: // state_crouch.
                        this.setState((byte) 2);
                }
            }
        } else { // dy == 0.
            this.settleAxis(1);
        }
    }

    /**
     * Direction 0 pushes nextX out of side cells, using a cell width of 24 px. Each loop keeps the
     * last matching cell, and the second loop overrides the first when both match.
     */
    void settleAxis(int direction) {
        if (direction == 0) {
            // distance from the sprite origin to its side.
            int distance = ResourceLoader.drawExtras[this.spriteSet][this.command << 1] + ResourceLoader.drawOrders[this.spriteSet][this.command << 1];

            int yc = getSearchRange(2)[1];
            int yc2 = getSearchRange(3)[1];
            int xc = getSearchRange(2)[0];

            for (int cy = yc; cy <= yc2; ++cy) {
                if (BoardActor.isWallCell(Sprite.game.tileAt(xc, cy))) {
                    this.nextX = xc * 24 - distance;
                }
            }

            yc = getSearchRange(0)[1];
            yc2 = getSearchRange(1)[1];
            xc = getSearchRange(0)[0];
            for (int cy = yc; cy <= yc2; ++cy) {
                if (BoardActor.isWallCell(Sprite.game.tileAt(xc, cy))) {
                    this.nextX = (xc + 1) * 24 + distance;
                }
            }

        } else if (direction == 1) {
            switch (this.command) {
                case 0: // state_stand.
                case 1: // state_walk
                case 2: // state_jump.
                case 6: // state_climb.
                case 7: // state_crouch.
                    // nothing below, not attached, not on a platform, not on a ball and not held.
                    if (!this.findMoveTarget(1) && !this.isAttached()
                            && !this.blocked && !this.isOnBall() && !this.isHeld()) {
                        this.setState(STATE_FALL); // free fall over the space.
                    }
                    break;
            }
            switch (this.command) {
                case 0: // state_stand
                    int[] yc0 = this.getSearchRange(6);
                    if (BoardActor.isSolidCell(
                            Sprite.game.tileAt(yc0[0], yc0[1])) && this.isAttached()) {
                        this.setState(STATE_FALL);
                    }
            }
        }

    }

    /*
     * This function updates the velocity for the current state.
     */
    void applyAcceleration() {
        // Changes dy for the current state. The fall caps are checked before adding, so dy can
        // pass them: 1, 11, 21, 31, 41, 51, and then it stays at 51.
        switch (this.command) {
            case 3: // state_fall
                this.dy = 42 <= this.dy ? 42 : this.dy + 10;
                break;
            case 4: // state_attack
            case 5: // state_hurt
                // Rising speed drops by 6 per tick. Once it reaches zero it becomes 1, so the
                // player is counted as falling. For example -27 becomes -21, ..., -3, then 1.
                if (this.dy < 0) {
                    this.dy += 6;
                    if (this.dy >= 0) {
                        this.dy = 1;
                    }
                    break;
                }
                this.dy = 42 <= this.dy ? 42 : this.dy + 10;
                break;
            case 7: // state_crouch.
                if (this.dy > 0) { // fall mode.
                    this.dy = 14 <= this.dy ? 14 : this.dy + 4;
                }
                // slow down dx by 3px per frame.
                if ((this.dx < 0 && (this.dx += 3) >= 0)
                        || (this.dx > 0 && (this.dx -= 3) <= 0)) {
                    if (this.isHeadroomFree()) {
                        this.setState((byte) 2);
                    } else {
                        this.setState((byte) 7);
                    }
                }
                break;
            case 8:
            case 9:
            case 10:
                if (this.dy < 0) { // going up.
                    this.dy += 5;
                } else if (this.dy > 0) { // fall mode.
                    // The cap here is 18, checked before adding, so dy can reach 23.
                    this.dy = this.dy > 18 ? 18 : this.dy + 5;
                }
        }
    }

    // advance the scripted sequence by one step.
    void onMoveEnd() {
        ++this.scriptStep;
        this.finished = false;

        // check if sequence is finished.
        if (this.scriptStep >= Sprite.data.personSprites[this.actionCode].length) {
            this.finished = true;

            if (this.actionCode == 11) {
                Sprite.game.fadingOut = true;
                Sprite.game.wipeHeight = 115;
            }

            switch (Sprite.game.sceneId) {
                case 0:
                    Sprite.game.eventId = 1;
                    Sprite.game.statIndex = 1;
                    this.flags2 &= ~7;
                    this.hp = this.maxHp; // reset hp.
                    this.mp = this.maxMp; // reset mp.
                    break;
                case 40:
                    Sprite.game.eventId = 0;
                    Sprite.game.statIndex = 0;
                    Sprite.game.pendingAction = 0;
                    this.visible = true;
                    this.visible2 = true;
                    break;
                default:
                    Sprite.game.gamePhase = 2;
            }
        } else {
            short[] code = Sprite.data.personSprites[this.actionCode][this.scriptStep];
            this.currentCmd = code;
            switch (code[0]) {
                case 4: // state_attack
                    this.setState((byte) code[0]);
                    if (code.length > 1) { // has wait limit.
                        this.waitTimer = 1;
                        this.waitLimit = code[1];
                    }
                    break;
                case 100: // wait.
                    this.waitTimer = 1;
                    this.waitLimit = code[1];
                    break;
                case 13: // cast spell
                    this.setState((byte) code[0]);
                    this.castSpell(code[1]);
                    break;
                case 101: // set flip-image.
                    this.setFlag((byte) 0, (byte) code[1]);
                    break;
                default:
                    if (code[0] < 0) { // dialog.

                        Sprite.game.focusIndex = Math.abs(code[0]) - 1;
                        Sprite.game.handleAction((byte) 5);
                        Sprite.game.onInput(Sprite.game.focusIndex);
                        break;
                    } else { // change state.
                        this.setState((byte) code[0]);
                    }
            }
        }

    }

    /**
     * Hits everything that overlaps the attack rectangle. A drop box gives at most one item,
     * because unsetColors is set to 1 after the first drop.
     */
    void tryAttack() {
        int[] currentRect = this.getAttackBox();
        Sprite.game.checkBoardHits(currentRect);

        if (Sprite.game.triggersA != null) {
            Trigger trigger = (Trigger) Sprite.game.findActor(currentRect, Sprite.game.triggersA);
            if (trigger != null) {
                trigger.applyEffect();
                trigger.onInteract();
            }
        }

        // drop an item where the hit trigger stands; the step number is logged on failure.
        int currentStep = 0;
        try {
            if (Sprite.game.triggersF != null) {
                Trigger trigger = Sprite.game.findDropBoxAt(currentRect);
                if (trigger != null) {
                    currentStep = 2;
                    if (Sprite.data.unsetColors[trigger.subType] == -1) { // not dropped yet.
                        currentStep = 3;
                        // whichBox is 1-based into boxDrops. The dropped id is picked at random
                        // from that row.
                        int length = Sprite.data.boxDrops[trigger.whichBox - 1].length;

                        trigger.onInteract();

                        currentStep = 4;
                        Sprite.data.unsetColors[trigger.subType] = 1; // mark item as dropped.

                        currentStep = 5;
                        byte id = Sprite.data.boxDrops[trigger.whichBox - 1][Sprite.data.randomBelow(length)];
                        Sprite.game.spawnProjectile(trigger.x, trigger.y, id, 1); // drop a random item.
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("attack error = " + ex + ": " + currentStep);
        }

    }

    boolean tryCombo(int spellId) {
        switch (spellId) {
            case 0:
                // Combo 0 swaps three copies of skill 22 for one skill 13. Combo 1 adds skill 18
                // only when saveDataD slots 4 to 6 are all -1.
                if (this.countSkill(22) >= 3) { // three of skill 22.
                    Sprite.data.saveFlagsB[spellId] = 1; // mark combo found.

                    this.consumeSkill(22, 3);
                    this.addSkill(13);
                    return true;
                }
                break;
            case 1:
                if (Sprite.data.saveDataD[4] == -1 && Sprite.data.saveDataD[5] == -1
                        && Sprite.data.saveDataD[6] == -1) {
                    this.addSkill(18);
                    return true;
                }
                break;
        }

        return false;
    }

    /*
     * This function keeps the character on sloped platforms.
     */
    void snapToPlatform() {
        // objectCosts holds four shorts per platform: x, y, size and slope direction. Each
        // platform is a square with a 45-degree slope.
        if (Sprite.data.objectCosts == null) { // no platforms in the map.
            return;
        }

        int platformX = 0;
        int platformIdx = -1;
        for (int i = 0; i < Sprite.data.objectCosts.length / 4; ++i) { // for each platform
            short platXx = Sprite.data.objectCosts[i * 4]; // x
            short platYy = Sprite.data.objectCosts[i * 4 + 1]; // y
            short platSizeH = Sprite.data.objectCosts[i * 4 + 2]; // size
            short dir = Sprite.data.objectCosts[i * 4 + 3]; // slope direction.

            // surface height at nextX.
            int offset = 0;
            if (dir == 0) {
                offset = platYy + platSizeH - (this.nextX - platXx);
                platformX = offset;
            } else {
                offset = platYy + (this.nextX - platXx);
                platformX = offset;
            }
            if (this.nextX < platXx || this.nextX > platXx + platSizeH
                    || this.nextY < platYy || this.nextY > platYy + platSizeH) {
                // outside this platform: clamp to its end if it was the one stood on.
                if (this.dy >= 0 && this.blocked && this.kind == i) {
                    if (this.nextX > platXx + platSizeH) {
                        if (dir == 1) {
                            this.nextY = platYy + platSizeH;
                        } else {
                            this.nextY = platYy;
                        }
                    } else if (this.nextX < platXx) {
                        if (dir == 1) {
                            this.nextY = platYy;
                        } else {
                            this.nextY = platYy + platSizeH;
                        }
                    }
                }
                continue;
            }

            // inside the platform bounds; snapping distance is 5px.
            if (this.dy > 0) { // down.
                if (this.nextY >= platformX - 5) {
                    platformIdx = i;
                    this.kind = (byte) i;
                    this.blocked = true;
                    break;
                }
            } else if (this.dx != 0) {
                platformIdx = i;
                this.kind = (byte) i;
                this.blocked = true;
                break;
            } else {
                if (this.nextY >= platformX - 5) {
                    platformIdx = i;
                    this.kind = (byte) i;
                    this.blocked = true;
                    break;
                }
            }
            // only the first platform containing the position is checked.
            break;
        }
        if (platformIdx != -1) {
            if ((this.command == STATE_FALL || this.command == STATE_LEAP
                    || this.command == STATE_JUMP)
                    && this.dy >= 0) {
                this.setState(STATE_STAND);
            }
            // adjust the position over platform, except in attack state.
            if (this.command != STATE_LEAP && this.dy >= 0) {
                // While in STATE_LEAP the player is not placed on the surface, so a jump can
                // start from a platform.
                this.nextY = platformX;
            }
        } else {
            this.kind = -1;
            this.blocked = false;
        }

    }

    /**
     * Every check below may overwrite nextX or nextY from this first guess. Later checks win, so
     * their order matters.
     */
    void checkInteractions() {
        // position
        this.nextX = this.x + this.dx;
        this.nextY = this.y + this.dy;

        if (Sprite.game.itemSprite != null && this.command != STATE_LEAP && this.command != STATE_FALL) {
            ItemSprite portal = Sprite.game.findItemSprite(getRect(true),
                    getRect(false));
            if (portal != null && portal.active) {

                switch (portal.itemType) {
                    case 0: // chest.
                        byte subType2 = portal.level;
                        // The first touch opens the chest and shows its message. Later touches
                        // offer the combo check once, until saveFlagsB marks it done.
                        if (!Sprite.game.hasQuest(subType2)) { // chest is closed.
                            byte index = Sprite.data.chestTable[subType2][1];
                            this.messageIds = Sprite.data.messageChains[index];
                            Sprite.game.onInput(this.messageIds[this.messageIndex]);
                            Sprite.game.handleAction((byte) 3);
                            Sprite.game.addQuest(subType2);
                            this.setState(STATE_STAND); // back to normal state.
                        } else if (Sprite.data.saveFlagsB[subType2] != 1) {
                            int indx = Sprite.data.chestTable[subType2][2];
                            this.messageIds = Sprite.data.messageChains[indx];
                            // check for combo spell.
                            if (this.tryCombo(subType2)) {
                                byte comboIndex = Sprite.data.chestTable[subType2][3];
                                this.messageIds = Sprite.data.messageChains[comboIndex];
                                Sprite.data.saveDataD[portal.typeIndex] = -1;
                                Sprite.data.saveFlagsB[subType2] = 1;
                            }
                            Sprite.game.onInput(this.messageIds[this.messageIndex]);
                            Sprite.game.handleAction((byte) 3);
                            this.setState(STATE_STAND); // back to normal state.
                        }
                        break;
                    case 1:
                        int index = -1;
                        switch (portal.command) {
                            case 3:
                                index = 12;
                                break;
                            case 4:
                                index = 13;
                                break;
                            case 5:
                                index = 14;
                                break;
                        }
                        if (index != -1) {
                            Sprite.game.handleAction((byte) 3);
                            this.messageIds = Sprite.data.messageChains[index];
                            Sprite.game.onInput(Sprite.data.messageChains[index][this.messageIndex]);
                        }
                        this.setState(STATE_STAND);
                        break;
                    case 2:
                        Sprite.data.initGameMenu();
                        Sprite.game.handleAction((byte) 6);
                        this.setState(STATE_STAND);
                        break;
                }
            }
        }

        if (Sprite.game.triggersE != null) {
            Trigger exit = (Trigger) Sprite.game.findActor(getRect(true), Sprite.game.triggersE);
            if (exit != null) {
                Sprite.data.saveDataB[Sprite.game.sceneId] = 1; // mark.
            }
        }

        // key item pick up.
        if (Sprite.game.projectiles != null) {
            Projectile keyItem = (Projectile) Sprite.game.findActor(getRect(false), Sprite.game.projectiles);
            if (keyItem != null) {
                keyItem.hide();
                this.addSkill(keyItem.itemId);
            }
        }

        // check button trigger.
        if (Sprite.game.flashOn && Sprite.intersects(
                new int[]{240, 41 + Sprite.game.flashOffset, 15, 15}, getRect(true))) {
            switch (Sprite.game.sceneId) {
                case 5:
                    Sprite.game.flashOn = false; // disable button.
                    Sprite.game.pendingAction = 12;
                    Sprite.data.saveDataB[Sprite.game.sceneId] = 1;
                    this.flags2 |= 1;
                    break;
                case 12:
                    Sprite.game.flashOn = false; // disable button.
                    Sprite.game.pendingAction = 13;
                    Sprite.data.saveDataB[Sprite.game.sceneId] = 1;
                    this.flags2 |= 4;
                    break;
                default:

            }
        }

        // check the character collision with creature.
        if (Sprite.game.creaturesA != null) {
            Creature creature = (Creature) Sprite.game.findActor(getRect(true), Sprite.game.creaturesA);
            if (creature != null) {
                int distance = Sprite.data.drawExtras[this.spriteSet][this.command * 2]
                        + Sprite.data.drawOrders[this.spriteSet][this.command * 2];
                // nextX is placed against the creature's side, offset by the sprite's half-width
                // from drawExtras plus drawOrders.
                if (this.dx > 0) {
                    this.nextX = creature.x - distance;
                } else if (this.dx < 0) {
                    this.nextX = creature.x + creature.width + distance;
                }
                // stop when facing the creature.
                if ((creature.x > this.x && this.getFlag((byte) 0) == 1)
                        || (creature.x < this.x && this.getFlag((byte) 0) == 0)) {
                    this.setState(STATE_STAND);
                }
            }
        }

        if (Sprite.game.creaturesC != null) {
            Creature blocker = (Creature) Sprite.game.findActor(getRect(true), Sprite.game.creaturesC);

            if (blocker != null) {
                if (this.dx > 0) { // moving to the right.
                    this.nextX = blocker.x
                            - (Sprite.data.drawExtras[this.spriteSet][this.command * 2]
                                    + Sprite.data.drawOrders[this.spriteSet][this.command * 2]);
                } else if (this.dx < 0) { // moving to the left.
                    this.nextX = blocker.x + blocker.width
                            + (Sprite.data.drawExtras[this.spriteSet][this.command * 2]
                                    + Sprite.data.drawOrders[this.spriteSet][this.command * 2]);
                }
                if (this.command == STATE_WALK) {
                    this.setState(STATE_STAND);
                }

            }
        }

        this.tryAttach();
        this.snapToPlatform();

        // check collision with balls.
        if (Sprite.game.balls != null) {
            Ball[] balls = Sprite.game.balls;

            boolean adjusted = false;
            Ball target = null;
            for (int i = 0; i < balls.length; ++i) {
                // landing on top of a ball.
                if (this.dy > 0 && !Sprite.intersects(balls[i].getBounds(), getRect(false))
                        && Sprite.intersects(balls[i].getBounds(), getRect(true))
                        && this.y <= balls[i].y - balls[i].height) {
                    target = balls[i];
                    adjusted = true;
                }

            }

            if (adjusted) {
                adjusted = false;
                this.setState(STATE_STAND); // stand up.
                this.grabbed = target;
                // The resting height is ball top plus 1. The standing check below compares y
                // against this exact value.
                this.nextY = target.y - target.height + 1; // set position.
            }

            // check release from the target.
            if (this.grabbed != null && !Sprite.intersects(getRect(true), this.grabbed.getBounds())) {
                this.grabbed = null;
            }
            // standing on a ball.
            for (int i = 0; i < balls.length; ++i) {
                if (Sprite.intersects(balls[i].getBounds(), getRect(true))
                        && this.y == balls[i].y - balls[i].height + 1 && (this.command == STATE_SLIDE
                                || this.command == STATE_WALK || this.command == STATE_PUSH)) {
                    target = balls[i];
                    adjusted = true;
                }
            }
            if (adjusted) {
                this.grabbed = target;
                this.nextY = target.y - target.height + 1;
                adjusted = false;
            }

            for (int i = 0; i < balls.length; ++i) {
                if (Sprite.intersects(balls[i].getBounds(), getRect(true))
                        && !balls[i].equals(this.grabbed)) {
                    // A ball that is touched but not stood on blocks the player 15 px beyond its
                    // half-width. Walking into one that touchesSide turns into pushing only when
                    // flags2 bit 4 is set.
                    if (this.command != STATE_PUSH) {
                        // keep the character beside the ball.
                        if (this.x < balls[i].x) {
                            this.nextX = balls[i].x - balls[i].width / 2 - 15;
                        } else if (this.x > balls[i].x) {
                            this.nextX = balls[i].x + balls[i].width / 2 + 15;
                        }
                        if (this.command == STATE_WALK && balls[i].touchesSide(getRect(true))) {
                            if ((this.flags2 & 4) != 0) {
                                this.setState(STATE_PUSH);
                            } else {
                                this.setState(STATE_STAND);
                            }
                        }
                    } else {
                        // pushing ball in the facing direction only.
                        if (this.command == STATE_PUSH && balls[i].touchesSide(getRect(true))) {
                            if (this.getFlag((byte) 0) == 1 && this.x < balls[i].x) {
                                this.nextX = balls[i].x - balls[i].width / 2
                                        - (Sprite.data.drawExtras[this.spriteSet][this.command * 2]
                                                + Sprite.data.drawOrders[this.spriteSet][this.command
                                                        * 2])
                                        + 3;
                            } else if (this.getFlag((byte) 0) == 0 && this.x > balls[i].x) {
                                this.nextX = balls[i].x
                                        + balls[i].width / 2
                                        + (Sprite.data.drawExtras[this.spriteSet][this.command * 2]
                                                + Sprite.data.drawOrders[this.spriteSet][this.command
                                                        * 2])
                                        - 3;
                            }

                            // A ball moves only when the player faces it, and it moves by the
                            // player's dx.
                            if ((this.x < balls[i].x && this.getFlag((byte) 0) == 1)
                                    || (this.x > balls[i].x && this.getFlag((byte) 0) == 0)) {
                                balls[i].tryMove(this.dx);
                            }
                        }
                    }
                }
            }
        }
        if (Sprite.game.anchorsB != null) {
            if (this.isHeld()) {
                if (!Sprite.intersects(this.getRect(false), this.holder.getBounds())) {
                    this.releaseHolder();
                }
            } else {
                Anchor man = (Anchor) Sprite.game.findActor(getRect(true), Sprite.game.anchorsB);
                if (man != null) {
                    this.holdBy(man);
                    this.nextY = man.y + 1;
                    if (this.command == STATE_FALL || this.command == STATE_LEAP
                            || this.command == STATE_JUMP) {
                        this.setState(STATE_STAND);
                    }
                }
            }
        }

        // check move trigger sensors.
        if (Sprite.game.triggersB != null) {
            Trigger sensor = (Trigger) Sprite.game.findActor(getRect(false), Sprite.game.triggersB);
            if (sensor != null) {
                sensor.setTarget(this);
            }
        }

        // check if character is hit, unless flickering or rolling.
        if (this.attackTimer == 0 && this.command != STATE_ROLL) {
            int[] r = getRect(true);
            Bullet bullet = (Bullet) Sprite.game.findActor(r, Sprite.game.widgetsB);

            if (bullet != null) {
                this.takeHit(bullet.damage);
            }
            if (Sprite.game.triggersC != null) {
                if ((Trigger) Sprite.game.findActor(r, Sprite.game.triggersC) != null) {
                    // A percentage of maxHp: with maxHp 120 this is 24.
                    this.takeHit(20 * this.maxHp / 100); // 20% of maxHp.
                }

            }

            if (Sprite.game.creaturesB != null) {
                Creature giant = (Creature) Sprite.game.findActor(r, Sprite.game.creaturesB);
                if (giant != null) {
                    this.takeHit(giant.damage);
                }
            }

            ScriptedSprite boss = Sprite.game.findScripted(r);
            if (boss != null && boss.visible2) {
                if (boss.active && boss.hurtsOnTouch) {
                    this.takeHit(boss.touchDamage);
                }
            }
        }
        Sprite.game.checkLockedGates(getRect(true));
        Sprite.game.checkExitZone(getRect(true));
    }

    /*
     * This function is to refresh the character's health and magic points.
     */
    void regenerate() {
        // The post-increment means a refill happens every 61 calls: +1 hp and +2 mp, each clamped
        // to its maximum.
        if (tickCounter++ >= 60) {
            tickCounter = 0;
            this.hp = (short) (this.hp >= this.maxHp ? this.maxHp : this.hp + 1); // increase hp.
            this.mp = (short) (this.mp + 2 >= this.maxMp ? this.maxMp : this.mp + 2); // increase mp.
        }
    }

    /**
     * True only for a non-zero key that repeats the previous call's key. Key 0 never counts as
     * held.
     */
    boolean isKeyHeld(int key) {
        return lastKey == key && key != 0;
    }

    /*
     * /////////////////////////////////////////////////////////////////////////
     * // MEASURING //
     * /////////////////////////////////////////////////////////////////////////
     */

    /*
     * Base value plus the percentage bonus of the skill in slot 0.
     */
    int getAttackPower() {
        // Example: base 50 with a bonus of 20 in column 2 gives 50+10=60. Integer division rounds
        // down.
        if (this.actors1[0] != -1) {
            return this.baseAttack + this.baseAttack * Sprite.data.personTable3[this.actors1[0]][2] / 100;
        } else {
            return this.baseAttack;
        }

    }

    /*
     * Base value plus the percentage bonus of the skill in slot 1.
     */
    int getDefensePower() {
        if (this.actors1[1] != -1) {
            return this.baseDefense + this.baseDefense * Sprite.data.personTable3[this.actors1[1]][2] / 100;
        } else {
            return this.baseDefense;
        }
    }

    /*
     * /////////////////////////////////////////////////////////////////////////
     * // FLAGS //
     * /////////////////////////////////////////////////////////////////////////
     */
    boolean isHeadroomFree() {
        int[] bottomCell = getSearchRange(4);
        if (BoardActor.isSolidCell(Sprite.game.tileAt(bottomCell[0], bottomCell[1]))) {
            return false;
        } else {
            return true;
        }
    }

    boolean isFinished() {

        // Tells whether the current script command has finished, so onMoveEnd can move on. Codes 3
        // to 5 finish when the player is standing again, or when the wait set up by code 4 runs
        // out.
        switch (this.currentCmd[0]) {
            case 1: // walk to x.
                if ((this.getFlag((byte) 0) == 1 && this.x >= this.currentCmd[1])
                        || (this.getFlag((byte) 0) == 0 && this.x <= this.currentCmd[1])) {
                    this.setState(STATE_STAND);
                    return true;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (this.command == STATE_STAND) {
                    return true;
                } else if (this.currentCmd.length > 1 && this.waitTimer > this.waitLimit) {
                    return true;
                }
                break;
            case 100: // wait
                if (this.waitTimer > this.waitLimit) {
                    return true;
                }
                break;
            default:
                if (this.currentCmd[0] < 0) { // dialog.
                    return true;
                }

                // wait until the end of animation frame.
                if (this.frameTick >= this.sequence.length - 1) {
                    return true;

                }
        }

        return false;
    }

    /*
     * /////////////////////////////////////////////////////////////////////////
     * // ACTORS STATE //
     * /////////////////////////////////////////////////////////////////////////
     */
    void releaseHolder() {
        // The holder's listener is cleared before the reference is dropped. Reversing these lines
        // would call setListener on null.
        this.holder.setListener((BoardActor) null);
        this.holder = null;
    }

    boolean isHeld() {
        return this.holder != null;
    }

    void holdBy(Anchor man) {
        this.holder = man;
        man.setListener(this);
    }

    /*
     * /////////////////////////////////////////////////////////////////////////
     * // COMBAT //
     * /////////////////////////////////////////////////////////////////////////
     */
    /*
     * This function handles being hit.
     */
    void takeHit(int power) {
        this.setState(STATE_HURT);
        this.applyDamage(power);
    }

    /*
     * This function restores mp by a percentage of maxMp.
     */
    void restoreMp(int power) {
        // Adds a percentage of maxMp: power 25 with maxMp 42 adds 10. The result is clamped to
        // maxMp.
        this.mp += power * this.maxMp / 100; // 0..100%

        // cannot be over maximum.
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
    }

    /*
     * This function restores hp by a percentage of maxHp.
     */
    void healHp(int power) {
        this.hp += power * this.maxHp / 100;// 0..100%

        // cannot be over maximum.
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
    }

    /*
     * This function is to handle hp after being attacked; the damage is
     * reduced by getDefensePower() but is at least 1 when it would be negative.
     */
    void applyDamage(int power) {
        int n = this.getDefensePower();
        // getDefensePower is subtracted as a defence value. If the result is below zero the damage is 1,
        // and exactly zero deals 0. Example: power 30 against 12 deals 18, and power 10 deals 1.
        int damage = power - n >= 0 ? power - n : 1;

        this.hp -= damage;

        // Running out of hp never ends play here: hp is set to 150 and the flicker stops.
        if (this.hp <= 0) {
            this.hp = 150;
            this.attackTimer = 0; // quit flicker mode.
        }
    }

    /*
     * /////////////////////////////////////////////////////////////////////////
     * // RPG TYPE: EXPERIENCES //
     * /////////////////////////////////////////////////////////////////////////
     */
    /*
     * This function is to setup the attributes of a character for its level.
     */
    void recalcStats() {
        // baseAttack and baseDefense add up across levels, while maxHp and maxMp are recalculated. At level
        // 1 maxHp is 120 to 125 and maxMp is 42 to 47.
        this.baseAttack += 10 + this.level * 2 + Sprite.data.randomBelow(4);
        this.baseDefense += 1 + Sprite.data.randomBelow(2);
        this.hp = this.maxHp = (short) (100 + 20 * this.level + Sprite.data.randomBelow(6));
        this.mp = this.maxMp = (short) (32 + 10 * this.level + Sprite.data.randomBelow(6));

        // experience needed for the next level.
        this.expToNext = (short) (30 * (5 * this.level + this.level * this.level) - 80);
    }

    /*
     * This function is to get exp of character.
     */
    void gainExp(int exp) {
        this.exp += exp;
        if (this.exp >= this.expToNext) {
            // One call raises the level by at most one, however much exp is added.
            this.level++;
            this.setState(STATE_LEVEL_UP);
            // recalculate stats.
            this.recalcStats();
        }
    }

    boolean isOnBall() {
        return this.grabbed != null;
    }

    /*
     * This function handles timed events of scene 40.
     */
    void onScriptStep(int i) {
        if (Sprite.game.sceneId != 40) {
            return;
        }

        switch (i) {
            case 28:
                Sprite.game.boardActors[1].visible2 = true;
                break;
            case 36:
                if (this.attackTimer == 20) {
                    this.visible2 = false;
                }
                break;
        }
    }

    /*
     * This function is to add a skill to the bag, keeping it sorted.
     */
    boolean addSkill(int skillId) {
        // The new skill takes the first empty slot. The filled prefix, slots 0 to i, is then
        // sorted in ascending order. Returns false when the bag is full.
        if (skillId < 0) {
            return false;
        }

        int i = 0;
        for (i = 0; i < this.skillSlots.length; ++i) {
            if (this.skillSlots[i] == -1) {
                this.skillSlots[i] = (byte) skillId;
                break;
            }
        }

        // order skills.
        if (i < skillSlots.length) {
            for (int j = 0; j < i; ++j) {
                for (int k = j + 1; k < i + 1; ++k) {
                    if (this.skillSlots[j] > this.skillSlots[k]) {
                        // swap.
                        byte temp = this.skillSlots[j];
                        this.skillSlots[j] = this.skillSlots[k];
                        this.skillSlots[k] = temp;
                    }
                }
            }
        }

        return i < this.skillSlots.length;
    }

    /*
     * This function removes the skill at an index of the bag.
     */
    void removeItem(int id) {
        // Assumes used slots form a prefix with no gaps, which addSkill and this method both keep.
        // An index past the used count does nothing.
        int maxIndex = 0;
        // count used slots.
        for (int i = 0; i < this.skillSlots.length; ++i) {
            if (this.skillSlots[i] != -1) {
                ++maxIndex;
            }
        }

        if (maxIndex <= id) {
            return;
        }

        // shift the following skills down.
        for (int i = id + 1; i < maxIndex; ++i) {
            this.skillSlots[i - 1] = this.skillSlots[i];
        }
        // clear the last slot.
        this.skillSlots[maxIndex - 1] = -1;
    }

    /*
     * This function counts a skill in the bag.
     */
    int countSkill(int skillId) {
        int count = 0;
        for (int i = 0; i < this.skillSlots.length; ++i) {
            if (this.skillSlots[i] == skillId) {
                ++count;
            }
        }

        return count;
    }

    /*
     * This function removes up to gap copies of a skill from the bag.
     */
    void consumeSkill(int skillId, int gap) {
        for (int i = 0; i < this.skillSlots.length; ++i) {
            if (this.skillSlots[i] == skillId) {
                this.removeItem(i);
                if (--gap == 0) {
                    return;
                }
                // The scan restarts from 0 after each removal, because removeItem shifts the
                // later slots down.
                i = -1;
            }
        }
    }

    static final byte STATE_STAND = 0;
    static final byte STATE_WALK = 1;
    static final byte STATE_CROUCH = 2;
    static final byte STATE_FALL = 3;
    static final byte STATE_LEAP = 4;
    static final byte STATE_JUMP = 5;
    static final byte STATE_PUSH = 6;
    static final byte STATE_SLIDE = 7;
    static final byte STATE_STRIKE_1 = 8;
    static final byte STATE_STRIKE_2 = 9;
    static final byte STATE_STRIKE_3 = 10;
    static final byte STATE_HURT = 11;
    static final byte STATE_LEVEL_UP = 12;
    static final byte STATE_CAST = 13;
    static final byte STATE_ROLL = 14;

    // how often the same key was repeated.
    byte repeatCount = 0;

    byte attackTimer; // flicker timer after a hit.

    short hp;
    short maxHp;
    short level;
    short mp;
    short maxMp;
    short expToNext;
    short gold;
    short exp;
    short agility;
    byte actionCode;
    int lastKey;

    /*
     * player flags state.
     */
    static int flags2;
    /*
     * set when the attack key is held near the end of the sequence.
     */
    boolean pendingSpawn = false;

    boolean finished;
    /**
     * Reset by STATE_STAND. The third jump in a row is refused.
     */
    byte repeats; // jumps started since the last stand state.

    Ball grabbed; // ball stood on.

    Anchor holder = null;

    byte messageIndex = 0;
    byte[] messageIds;

    byte[] skillSlots = new byte[30];
    byte[] actors1 = new byte[5]; // equipped skill per slot, -1 when empty.
    int tickCounter;
}

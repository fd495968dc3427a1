/*
 * Runs a single-screen climbing and smashing game from the Runnable entry point run. run asks
 * about music, shows a splash, then loops a menu state machine whose steps start a new game,
 * continue from a chosen level, show help or credits, or quit; step 6 means a level has just
 * ended. startLevel builds the sprites and board for one level and runs a 50 ms frame loop: read
 * keys, move the player with updatePlayer, move the enemy with one of four behaviours chosen by
 * elapsed frames and transformed mode, draw with drawBoard, then set gameOutcome. Every field is
 * static and shared by these methods, including grid positions with pixel offsets for both
 * characters, pools of eight effect slots, and a 20-entry ring of cells waiting to be struck. Two
 * record stores keep progress: one holds the highest cleared level, the other the paid unlock
 * level that is checked before each level starts.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instances hold no state of their own, since every field is static; the constructor fills the
 * shared screen objects that run and the game methods then use.
 */
public final class GameScreen implements Runnable
{

    /**
     * Set once by the constructor; each frame draws into GameCanvas.graphics between
     * GameCanvas.beginFrame and canvas.flushFrame.
     */
    public static GameCanvas canvas = null;		
    public static DialogScreen dialog = null;           
    /**
     * Shared by the main menu and the in-game menu; each caller calls setRegion and adds its items
     * again before dialog.choose.
     */
    public static UiPanel menuPanel = null;           // 菜单面板
    /**
     * Cells are read by column 0..8 and row 0..7; drawBoard recomputes the vertical offset every
     * frame so the player stays at the same screen height.
     */
    public static TileMap tileMap = null;                 // 瓦片地图对象，用于场景绘制和场景移动
    /**
     * Index of the highest cleared level, read from the HitIt store; it is the upper limit of the
     * level chooser when continuing.
     */
    public static int bestLevel = 0;
    /**
     * Set to 400 when tile 14 is struck; the frame loop transforms on the frame it equals 400,
     * counts it down once per frame, and transforms back when it reaches 0.
     */
    public static int bonusTimer = 0;              // 变身时倒计时
    public static Image selectIcon = null;
    public static boolean musicOn = false;
    public static Image coverImage = null;                // 封面图片
    /**
     * Frames since the level began, reset by loadLevel; compared with the four stage times to
     * choose the enemy's behaviour.
     */
    public static long elapsedTicks = 0;
    public static int targetScore = 0;
    /**
     * Frame counts from LevelData: past stage1Time the enemy wanders, past stage2Time it chases,
     * past stage3Time it chases and blocks, past stage4Time its speed becomes 2.
     */
    public static int stage1Time = 0;
    public static int stage2Time = 0;
    public static int stage3Time = 0;
    public static int stage4Time = 0;
    public static Sprite playerSprite = null;
    /**
     * Holds the normal player sprite while zhangFeiSprite is used as playerSprite; changeMode
     * restores it and sets this back to null.
     */
    public static Sprite savedPlayerSprite = null;
    public static Image digitImage = null;                 // 数字
    public static Sprite zhangFeiSprite = null;
    public static Sprite enemySprite = null;
    /**
     * Plays the phase prompt animations in playAnimation, drawn at the centre of the screen.
     */
    public static Sprite promptSprite = null;
    /**
     * Pools of eight effect sprites; slot i of each array pairs with row i of the matching
     * positions array.
     */
    public static Sprite[] bombSprites = null;
    public static Sprite[] debrisSprites = null;
    public static Sprite[] shardSprites = null;
    /**
     * Screen x and y of each explosion slot; a negative x or y marks the slot free, and drawBoard
     * sets x to -1 when the slot's sprite finishes.
     */
    public static int[][] bombPositions = { 
        { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, 
        { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } 
    };
    public static int[][] debrisPositions = { 
        { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, 
        { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } 
    };
    public static int[][] shardPositions = { 
        { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, 
        { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } 
    };
    /**
     * Falling tile slots as screen x, screen y and tile id; drawBoard animates a slot only while
     * all three are non-negative.
     */
    public static int[][] fallingPositions = { 
        { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, 
        { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 }, { -1, -1, -1 } 
    };
    /**
     * Grid column and row into which each falling slot's tile is written when it lands.
     */
    public static int[][] fallTargets = { 
        { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }, 
        { -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 }
    };
   
    /**
     * Screen y at which each falling slot lands, set 36 pixels below its starting y.
     */
    public static int[] fallLimits = { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Ring of 20 column and row pairs waiting to be struck; createSprites builds it and
     * disposeSprites drops it, so it exists only while a level is running.
     */
    public static int[][] pendingPositions = null;   
    /**
     * Slot that enqueueTile fills next; wraps from 19 back to 0.
     */
    public static int queueWriteIndex = 0;
    /**
     * Slot that processQueue examines next; it moves only past an entry that has been handled.
     */
    public static int queueReadIndex = 0;
    /**
     * Column 0..8 and row 0..7, then an x offset kept near -10..10 within the 20-pixel column and
     * a y offset kept near -18..18 within the 36-pixel row; a positive y offset is lower on
     * screen.
     */
    public static int[] playerPos = { 0, 0, 0, 0 };                          // 0,1位置       2,3偏移
    public static int[] enemyPos = { 0, 0, 0, 0 };
    /**
     * Enemy action, used as its sprite sequence when below 14: 2 and 3 run, 4 climbs, 5 falls, 6
     * and 7 jump while blocking, 8 and 9 drop while blocking, 10 and 11 wander, 13 is held while
     * invincibleTimer runs, 97 falls after a jump, 99 is idle.
     */
    public static int enemyState = 0;
    /**
     * Remaining tries; set to 3 for a new or continued game, and to -100 by the in-game menu to
     * mean a return to the main menu.
     */
    public static int lives = 3;
    /**
     * Player action, used as its sprite sequence when below 10: 0 and 1 stand after running left
     * or right, 2 and 3 run left or right, 4 climbs, 5 falls, 6 strikes, 97 is thrown by a bomb,
     * 98 rests on a ladder, 99 is idle.
     */
    public static int playerState = 0;
    /**
     * Pixels per frame for player movement; changeMode lowers it by one while transformed and
     * raises it again afterwards.
     */
    public static int moveSpeed = 2;
    /**
     * Pixels per frame for enemy movement; loadLevel resets it to 1, and the frame loop sets 2
     * once elapsedTicks passes stage4Time.
     */
    public static int enemySpeed = 1;
    /**
     * Each flag lets its phase prompt play once; playing it clears the flag, startLevel sets all
     * four again, and changeMode re-arms those for phases already reached when the transformation
     * ends.
     */
    public static boolean phaseOneDialogPending = true;
    public static boolean phaseTwoDialogPending = true;
    public static boolean phaseThreeDialogPending = true;
    public static boolean modeDialogPending = true;
    /**
     * The frame loop in startLevel keeps running while this is 0; run reads it after each level
     * and sets it back to 0.
     */
    private static byte gameOutcome = 0;            // 0-进行中,1-通过,2-死亡,3-退出程序
    /**
     * Zero-based level index; -99 asks startLevel to let the player pick a level before starting.
     */
    static int level = 0;
    /**
     * Highest level index playable without payment, read from the P11_SMS store; checkPayment
     * raises it to 99 after a verified payment.
     */
    public static byte unlockedLevel = 0;
    private static int score = 0;
    /**
     * Changes only through changeMode, which also swaps the player sprite and the movement speed.
     */
    public static int mode = 0;                                 // 0 普通,1  张飞
    public static Image closeIcon = null;
    /**
     * Scratch digits written by drawScore, first for the score and then for the target.
     */
    static byte thousandsDigit;
    static byte hundredsDigit;      
    static byte tensDigit;      
    static byte unitsDigit;      
    /**
     * Frames left after the transformed player touches the enemy; while above 0 the enemy is held
     * in state 13 and touching it cannot kill.
     */
    private static int invincibleTimer = 0;
    /**
     * Time in milliseconds after which wanderEnemy picks a new random target.
     */
    private static long nextWanderTime = 0;
    /**
     * Cell that flankPlayer and wanderEnemy steer the enemy toward.
     */
    private static int targetCol = 0;
    private static int targetRow = 0;
    /**
     * Row that a blocking jump or drop moves toward; updateEnemyGravity reads it and changes it.
     */
    private static int enemyBlockRow = 0;
    /**
     * One-byte buffer that saveBestLevel writes into record 1 of the HitIt store.
     */
    public static byte[] saveBuffer = new byte[1];

    /**
     * 构造函数：初始化游戏窗口资源
     */
    public GameScreen(Display display)
    {
        // All loads share one try, so a failure in one step skips every step after it and leaves
        // those fields null.
        try
        {
            // The 176 by 208 size matches the screen bounds written into the drawing code, such as
            // the 176 and 230 limits in drawBoard.
            canvas = GameCanvas.create(176, 208, 32, 56);// 创建游戏画布
            display.setCurrent(canvas);// 显示画布
            dialog = new DialogScreen(canvas);     // 创建对话框对象
            tileMap = new TileMap(); // 创建瓦片地图对象
            selectIcon = Image.createImage("/selicon.png");
            closeIcon = Image.createImage("/close.png");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 游戏story
     */
    private void showStory()
    {
        // Each story picture is composed into an off-screen image, which dialog.showText then
        // shows behind each passage.
        try
        {
            Image image = Image.createImage(176,208);
            UiPanel storyPanel = new UiPanel(17, 140, 140, 55, 0, 0xffffff, 0, 0);
            
            Graphics graphic = image.getGraphics();
            
            Image imgBackground = Image.createImage("/picbg.png");
            Image img1 = Image.createImage("/pic1.png");
            graphic.drawImage(imgBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
            graphic.drawImage(img1, 24, 14, Graphics.TOP|Graphics.LEFT);
            System.gc();
            // Wipe in from the right: the clip starts at x = i and grows 10 pixels a frame, so i =
            // 166 shows only the rightmost 10 columns; after 18 frames i reaches 6 and the loop
            // ends.
            for (int i=176;i>0;i-= 10){
                GameCanvas.beginFrame();
                GameCanvas.graphics.setClip(i, 0, 176-i,208 );
                GameCanvas.graphics.clipRect(i, 0, 176-i,208);
                GameCanvas.graphics.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
                canvas.flushFrame();
                GameCanvas.sleep(50);
            }
            // Restores the full clip so the dialog text and later screens are not limited to the
            // last wipe rectangle.
            GameCanvas.graphics.setClip(0,0,176, 208);
            GameCanvas.graphics.clipRect(0,0,176, 208);
            
            dialog.showText(storyPanel, "话说公元196年，三国鼎立之势未成，天下纷争，刘备丢了徐州，投奔曹操。二人惺惺相惜，刘备拿出家传多年琉璃杯与曹操煮酒夜话，论天下英雄。刘备尽数天下英雄，曹操均不以为然，最后说出：“天下英雄，惟使君与操耳 。”", image); 
            
            // The same off-screen image is repainted with the next picture; the passages after it
            // reuse that image until the next repaint.
            img1 = Image.createImage("/pic2.png");
            graphic.drawImage(imgBackground, 0, 0, Graphics.TOP|Graphics.LEFT );
            graphic.drawImage(img1, 24, 14, Graphics.TOP|Graphics.LEFT);
            System.gc();
            dialog.showText(storyPanel, "曹操见刘备不言，又道：“使君可有意与操携手逐鹿天下？天下尽是你我囊中之物，谁阻挡你我的步伐，宛如此杯...”说罢抢过刘备手中家传夜光琉璃杯，在地上摔个粉碎。", image); 
            dialog.showText(storyPanel, "刘备崩溃了...", image); 
            dialog.showText(storyPanel, "由于曹操势大，刘备敢怒不敢言，但下定决心报仇雪恨，誓要砸光曹操家所有东西，遂有后来的三国鼎立。", image); 
            
            img1 = Image.createImage("/pic3.png");
            graphic.drawImage(imgBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
            graphic.drawImage(img1, 24, 14,Graphics.TOP|Graphics.LEFT);
            System.gc();
            dialog.showText(storyPanel, "多年后，当刘备对宝贝儿子回忆这段辛酸往事，告戒儿子不要忘记国耻家仇的时候，被一个人听到了，她就是从21世纪回到三国年代的高中生柳月，她决定为主公完成心愿，把曹操家变成瓦砾场……", image); 
            dialog.showText(storyPanel, "一连串的恐怖破坏开始了...", image); 	
            System.gc();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 显示开屏画面
     */
    public final void showSplash()
    {
        Image imgFeng = null;
        try
        {
            // The splash stays up for two seconds before the animated sprite starts; no keys are
            // read, so it plays to the end every time.
            Image imageSplash = Image.createImage("/3.png");
            // 显示背景
            GameCanvas.graphics.drawImage(imageSplash, 0, 0, Graphics.TOP|Graphics.LEFT);
            // 刷新界面
            canvas.flushFrame();
            // 开始绘图
            GameCanvas.beginFrame();
            GameCanvas.sleep(2000);// 显示2秒

            // The sprite is drawn at x 0 and y GameCanvas.height, with its first sequence
            // restarted.
            Sprite sprite = new Sprite("feng");
            sprite.setSequence(0, true);// 设置动作序列
            int px = 0,py = GameCanvas.height;
            sprite.paint(GameCanvas.graphics, px, py);
            canvas.flushFrame();
            canvas.clearScreen(0);
            // 显示背景
            Image imageCover = Image.createImage("/menu.png");
            // 抖动显示
            for (int i = 0; i < 10; i++)
            {
                GameCanvas.beginFrame();
                GameCanvas.graphics.drawImage(imageCover, 0, 0, Graphics.TOP|Graphics.LEFT);
                sprite.paint(GameCanvas.graphics, px + GameCanvas.randomInt(-3, 3), py + GameCanvas.randomInt(-3, 3));
                canvas.flushFrame();
                GameCanvas.sleep(50);
            }
            // The sequence then runs until the sprite reports finished, updated after each drawn
            // frame.
            while (!sprite.finished)
            {
                GameCanvas.beginFrame();
                GameCanvas.graphics.drawImage(imageCover, 0, 0, Graphics.TOP|Graphics.LEFT);// 显示背景
                sprite.paint(GameCanvas.graphics, px, py);// 绘制精灵
                canvas.flushFrame();
                sprite.update();// 更新精灵
                GameCanvas.sleep(50);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 付费，记录游戏进度
     */
    public static final void saveUnlock()
    {
        // RecordStore hands out 1 as the first record id, so an empty store first gets a one-byte
        // placeholder and both paths then overwrite record 1 with unlockedLevel.
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("P11_SMS", true);
            byte[] bytes = new byte[1];
            if (recordStore.getNumRecords()==0)
            {
                recordStore.addRecord(bytes,0,1);
            }
            bytes[0] = unlockedLevel;
            recordStore.setRecord(1,bytes,0,bytes.length);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 读取收费后的到达关卡
     */
    public static final void loadUnlock()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("P11_SMS", true);
            // With no record the in-memory unlockedLevel is left as it was, 0 at start-up.
            if (recordStore.getNumRecords()<1)
            {
                return;
            }
            byte[] bytes = new byte[1];
            // Copies record 1 into the buffer from offset 0; only its first byte is used.
            recordStore.getRecord(1,bytes,0);
            unlockedLevel = bytes[0];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 读取到达的最高关卡
     */
    public static final void loadBestLevel()
    {
        try
        {
            RecordStore recordStore = RecordStore.openRecordStore("HitIt", true);
            if (recordStore.getNumRecords()<1)
            {
                return;
            }
            // The stored byte is sign-extended to int, so values up to 127 read back unchanged.
            bestLevel = recordStore.getRecord(1)[0];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 检查付费解锁
     */
    public static final boolean checkPayment()
    {        
        // Returns true without prompting when the stored unlock level is at least the level about
        // to start; with unlockedLevel 0, level 0 never prompts and level 1 does.
        boolean bOk = true;
        loadUnlock();												// 从保存空间读取已解锁的关卡
        System.out.println("Check SMS:"+unlockedLevel+" Level:"+level);
        if (unlockedLevel<level)
        {
            System.out.println("Get SMS.");
            canvas.clearScreen(0);
            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.graphics.drawString("继续游戏需要付费",0,0,Graphics.LEFT|Graphics.TOP);
            GameCanvas.graphics.drawString("2元（2元封顶，超",0,18,Graphics.LEFT|Graphics.TOP);
            GameCanvas.graphics.drawString("过不收费），通过",0,36,Graphics.LEFT|Graphics.TOP);
            GameCanvas.graphics.drawString("短信发送，不含通",0,54,Graphics.LEFT|Graphics.TOP);
            GameCanvas.graphics.drawString("讯费。",0,72,Graphics.LEFT|Graphics.TOP);
            GameCanvas.graphics.drawString("您是否同意支付？",0,90,Graphics.LEFT|Graphics.TOP);
            GameCanvas.graphics.drawString("是",0,150,Graphics.LEFT|Graphics.TOP);
            GameCanvas.graphics.drawString("否",152,150,Graphics.LEFT|Graphics.TOP);
            
            canvas.flushFrame();

            GameCanvas.updateKeys();
            // Waits by polling keys and yielding until one of the two soft keys is reported;
            // nothing is redrawn meanwhile, so the prompt stays on screen.
            while (!(GameCanvas.isLeftSoftPressed()||GameCanvas.isSoftKeyPressed()))
            {
                GameCanvas.updateKeys();
                Thread.yield();
            }
            // Only the isSoftKeyPressed key leads to SmsVerifier.verify; the other key declines. A
            // successful check stores 99, higher than any level index used here, so later checks
            // pass without asking.
            if (GameCanvas.isSoftKeyPressed())
            {
                if (SmsVerifier.verify("130", 9))
                {
                    bOk = true;
                    unlockedLevel = 99;
                    saveUnlock();
                }
                else
                {
                    bOk = false;
                }
            }
            else
            {
                bOk = false;
            }
            GameCanvas.updateKeys();
        }
        return bOk;
    }

    /**
     * 程序线程
     */
    public void run()
    {
        if (coverImage==null)
        {
            try
            {
                coverImage = Image.createImage("/cover.png");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        loadBestLevel();
        GameCanvas.prepareScreen();
        // The answer sets musicOn, which every later playMusic call in this class checks first.
        musicOn = canvas.drawTextBox(0, 0, GameCanvas.width, GameCanvas.height, 0, "|||||     是否开启音乐？|_<是>否");
        showSplash();							// 显示开屏
        if (menuPanel==null)
        {
            // Created only on the first run; the main menu and the in-game menu both reuse it.
            menuPanel = new UiPanel(40, 66, 100, 100, 0xf0f0d2, 0xf0c051, 1, 5);
        }

        // Steps: 0 main menu, 1 new game, 2 continue, 3 help, 4 credits, 5 quit, 6 a level has
        // just ended and gameOutcome tells how.
        int step = 0;// 用于保存菜单选择步骤的局部变量
        int nextStep = 0;
        try
        {
            while (step!=5)        // 除非是5 （退出游戏），否则程序将一直运行
            {
                if (step==0)// 显示游戏菜单
                {
                    canvas.clearScreen(0);//清空画布
                    if( musicOn )
                    {
                        GameCanvas.playMusic(0);
                    }

                    Image menuImage = Image.createImage("/menu.png");// 菜单背景
                    // 设置菜单区域
                    menuPanel.setRegion(5, 40, 66, 100, 100);
                    menuPanel.addItem(0, "新的游戏", 0);
                    menuPanel.addItem(1, "继续游戏", 1);
                    menuPanel.addItem(2, "游戏帮助", 2);
                    menuPanel.addItem(3, "公司介绍", 3);
                    menuPanel.addItem(4, "退出游戏", 4);

                    // Adding one maps the chosen item 0..4 onto steps 1..5, so picking the fifth
                    // item leaves the loop.
                    nextStep = dialog.choose(menuPanel, menuImage) + 1;// 显示菜单，并等待玩家选择
                    System.gc();// 释放内存
                }
                else if (step==1)// 开始新游戏
                {
                    // startLevel returns only once gameOutcome is non-zero, so by the time step
                    // becomes 6 the result is ready for the branches below.
                    nextStep = 6;							// 开始游戏设置为6
                    level = 0;								// 从第一关开始
                    lives = 3;								// 生命为3
                    showStory();						// 显示游戏的来历
                    startLevel();							// 开始游戏
                }
                else if (step==2)// 继续游戏，从已到达的关卡中选择
                {
                    nextStep = 6;							// 开始游戏设置为6
                    lives = 3;								// 生命为3
                    // startLevel sees -99 and shows the level chooser before checking payment.
                    level = -99;							// 用-99表示需要选择关卡
                    startLevel();// 开始关卡
                }
                else if (step==3)                          // 游戏帮助
                {
                    nextStep = 0;
                    try
                    {
                        UiPanel displayPanel = new UiPanel(4, 54, 160, 100, 0xffffff, 0xaaaaaa, 0, 0);
                        dialog.showText(displayPanel, "【规则】|动作：对物品进行敲砸。|道具：对道具宝箱进行敲砸可获得15秒变身效果。|物品：花瓶敲砸一次破碎，分值为100。武器架敲砸两次破碎，分值为200，青铜鼎敲砸3次破裂，分值为500。每节木梯子分值为100，达到一定分数即可过关。|变身：通过对道具物品敲砸获得变身效果，变身后处于无敌状态不会死亡，对所有物品都一次性破坏", null);
                        dialog.showText(displayPanel, "【操作】|动作:键5 |上：键2|下：键8|左：键4|右：键6", null);
                        dialog.showText(displayPanel, "确认：左键|返回：左键|呼出菜单：右键|菜单中确认", null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if (step==4)
                {
                    nextStep = 0;
                    try
                    {
                        UiPanel displayPanel = new UiPanel(4, 54, 160, 100, 0xffffff, 0xaaaaaa, 0, 0);
                        dialog.showText(displayPanel, "开发：示例工作室", null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if (gameOutcome==1)// 过关
                {
                    nextStep = 6;// 下次依然进行游戏
                    gameOutcome = 0;// 重置游戏
                    // bestLevel becomes the index of the level just cleared, so clearing level 3
                    // lets a later continue choose levels 0 to 3.
                    if (bestLevel<level)// 如果最新到达的关卡比历史最高关卡要高，就需要保存下来
                    {
                        bestLevel = level;// 保存到达的最新关卡
                        saveBestLevel();// 保存到达的新关卡
                    }
                    level++;// 进入下一关
                    startLevel();// 开始新关卡
                }
                else if (gameOutcome ==2   )// 如果游戏死亡
                {
                    gameOutcome = 0;                 // 设置当前状态为游戏进行中
                    // Dying and quitting both arrive here: a quit has set lives to -100, so after
                    // this decrement it is -101 and the failure screen below is skipped.
                    lives--;                            // 生命-1
                    if (lives>0)              // 如果还可用生命，继续游戏
                    {
                        // Retries the same level index; nextStep still holds 6 from the earlier
                        // step, so the next pass reads the new outcome.
                        startLevel();
                    }
                    else
                    {
                        nextStep = 0;                // 下次从游戏菜单开始执行
                        if (lives>-100)   // 如果不是从菜单主动退出
                        {
                            Sprite sprite = new Sprite("shibai");// 创建失败动画精灵
                            sprite.setSequence(0, true);// 设置动作
                            GameCanvas.updateKeys();
                            // The failure animation loops until any key is pressed, polling keys
                            // inside the loop.
                            while (!GameCanvas.isAnyKeyPressed())
                            {
                                GameCanvas.beginFrame();// 开始填充画布
                                GameCanvas.updateKeys();// 重置用户输入
                                canvas.clearScreen(0);// 绘制失败时画面
                                sprite.paint(GameCanvas.graphics, 48, 130);// 绘制动画精灵
                                sprite.update();// 更新动画精灵
                                GameCanvas.graphics.setColor(0xffffff);// 设置字体颜色为白色
                                GameCanvas.graphics.drawString("失败！任意键返回。", 10, 10, Graphics.LEFT|Graphics.TOP);
                                canvas.flushFrame();// 刷新数据
                                GameCanvas.sleep(50);// 延时0.05秒
                            }
                            sprite.release();// 释放精灵对象
                        }
                        System.gc();// 调用垃圾回收器
                    }
                }
                else if (gameOutcome==3)
                {
                    // Outcome 3 is set by a declined payment or by reaching the target on the last
                    // level; both return to the main menu.
                    nextStep = 0;// 强制回到游戏菜单
                    gameOutcome = 0;
                }
                step = nextStep;
            }
            // After leaving the loop a last yes or no box is shown; a yes opens a web page through
            // platformRequest before the MIDlet is destroyed.
            if (canvas.drawTextBox(0, 0, 
                    GameCanvas.width, GameCanvas.height, 
                    0, 
                    "百万下载，超激爽游戏免费体验与四十万玩家畅玩示例工作室游戏！|_<是>否"))
            {
                P11.midlet.platformRequest("http://wap.example");
            }
            P11.midlet.destroyApp(true);// 退出游戏程序
        }
        catch (Exception ex)
        {
            ex.printStackTrace();// 出错则显示
        }
    }

    /**
     * 游戏设置
     * @param stage 当前关卡
     */
    private void loadLevel(int stage)
    {
        // 角色初始位置
        playerPos[0] = LevelData.playerStarts[stage][0];									// 玩家初始位置
        playerPos[1] = LevelData.playerStarts[stage][1];
        enemyPos[0] = LevelData.enemyStarts[stage][0];										// 敌人初始位置
        enemyPos[1] = LevelData.enemyStarts[stage][1];
        // Offsets start at 0 so both characters begin centred on their start cells, and state 99
        // is idle for both.
        playerPos[2] = 0;
        playerPos[3] = 0;
        enemyPos[2] = 0;
        enemyPos[3] = 0;
        playerState = 99;
        enemyState = 99;

        // 物品设置
        for (int i = 0; i < 8; i++)
        {
            // Every effect and falling slot is freed with negative values and both queue indices
            // return to 0; pendingPositions itself comes fresh from createSprites, which
            // startLevel calls just before.
            bombPositions[i][0] = -1;
            bombPositions[i][1] = -1;
            debrisPositions[i][0] = -1;
            debrisPositions[i][1] = -1;
            shardPositions[i][0] = -1;
            shardPositions[i][1] = -1;
            fallingPositions[i][0] = -1;
            fallingPositions[i][1] = -1;
            fallingPositions[i][2] = -1;
            fallLimits[i] = 0;
            queueWriteIndex = 0;
            queueReadIndex = 0;
        }
        // 关卡目标分数与各阶段时间
        elapsedTicks = 0;
        // Clock and enemy speed restart so every phase change counts from the start of this level.
        enemySpeed = 1;
        targetScore = LevelData.targetScores[stage];
        stage1Time = LevelData.stage1Times[stage];
        stage2Time = LevelData.stage2Times[stage];
        stage3Time = LevelData.stage3Times[stage];
        stage4Time = LevelData.stage4Times[stage];
    }

    /**
     * 从顶部查看地图
     */
    private void slideInBoard()
    {
        int gap = 2;

        // Pans the map from offset -142 up to -2 and back from 0 to -140, 2 pixels per 50 ms
        // frame, 71 frames each way, so the whole board is seen before play.
        for (int i = -142; i < 0; i += gap)
        {
            GameCanvas.beginFrame();
            // 移动背景
            tileMap.setOffset(0, i);
            // 显示背景
            tileMap.paint(GameCanvas.graphics);
            // Pixel height of the player's row: row times 36, plus a 92-pixel margin, plus the y
            // offset; row 2 with offset 0 gives 164.
            int px = playerPos[1] * 36 + 56 + 36 + playerPos[3];		// 计算人物高度
            // Columns are 20 pixels wide; the -2 here and the -6 on y shift the sprite relative to
            // its cell.
            int playerX = playerPos[0] * 20 + playerPos[2] - 2;
            int playerY = px + tileMap.offsetY - 6;
            int enemyX = enemyPos[0] * 20 + enemyPos[2] - 2;
            // The enemy uses the same row formula with its own offsets, so both characters move
            // with the panning map.
            int enemyY = enemyPos[1] * 36 + 56 + tileMap.offsetY - 6 + enemyPos[3] + 36;
            // 显示人对象
            playerSprite.paint(GameCanvas.graphics, playerX, playerY);
            enemySprite.paint(GameCanvas.graphics, enemyX, enemyY);
            // 刷新界面
            canvas.flushFrame();
            GameCanvas.sleep(50);
        }
        for (int i = 0; i > -142; i -= gap)
        {
            GameCanvas.beginFrame();
            // 移动背景
            tileMap.setOffset(0, i);
            // 显示背景
            tileMap.paint(GameCanvas.graphics);
            int px = playerPos[1] * 36 + 56 + 36 + playerPos[3];		// 计算人物高度
            int playerX = playerPos[0] * 20 + playerPos[2] - 2;
            int playerY = px + tileMap.offsetY - 6;
            int enemyX = enemyPos[0] * 20 + enemyPos[2] - 2;
            int enemyY = enemyPos[1] * 36 + 56 + tileMap.offsetY - 6 + enemyPos[3] + 36;
            // 显示人对象
            playerSprite.paint(GameCanvas.graphics, playerX, playerY);
            enemySprite.paint(GameCanvas.graphics, enemyX, enemyY);
            // 刷新界面
            canvas.flushFrame();
            GameCanvas.sleep(50);
        }
    }

    /**
     * 变身状态切换
     * @param newMode 0: 普通模式, 1: 张飞模式
     */
    private void changeMode(int newMode)
    {
        // A call with the current mode does nothing, which lets the frame loop call changeMode(0)
        // every frame once bonusTimer has run out.
        if (mode==newMode)
        {
            return;
        }
        int px = playerPos[1] * 36 + 56 + 36 + playerPos[3];		// 计算人物高度
        // Scrolls as drawBoard does: offsetY is 100 minus px, so the player is drawn at y 94
        // whatever its row.
        tileMap.setOffset(0, -px + 100);							// 地图偏移量
        int playerX = playerPos[0] * 20 + playerPos[2] - 2;
        int playerY = px + tileMap.offsetY - 6; 					// 人物高度
        int enemyX = enemyPos[0] * 20 + enemyPos[2] - 2;
        int enemyY = enemyPos[1] * 36 + 56 + tileMap.offsetY - 6 + enemyPos[3] + 36;
        System.out.println("ChangeMode:" + newMode);
        mode = newMode;
        if (newMode==1)                // 变身为张飞
        {
            canvas.clearScreen(0);//清空屏幕
            if (musicOn)
            {
                GameCanvas.playMusic(2);
            }
            // This saved sprite is what the switch back restores; mode becomes 1 only in this
            // branch, so savedPlayerSprite is set whenever mode is 1.
            savedPlayerSprite = playerSprite;						// 备份之
            playerSprite = zhangFeiSprite;							// 更换为张飞模式
            // With the starting speed of 2 this gives 1 pixel per frame while transformed.
            moveSpeed--;											// 移动速度慢下来
            // Sequence 7 plays to its end while the game waits, and reset then rewinds it for
            // normal play.
            playerSprite.setSequence(7, true);
            // 开始显示背景和人对象
            while (!playerSprite.finished)
            {
                GameCanvas.beginFrame();
                tileMap.paint(GameCanvas.graphics);                   // 显示地图
                playerSprite.paint(GameCanvas.graphics, playerX, playerY);
                playerSprite.update();// 更新精灵
                enemySprite.paint(GameCanvas.graphics, enemyX, enemyY);
                canvas.flushFrame();
                GameCanvas.sleep(50);// 延时50毫秒
            }
            playerSprite.reset();// 重置动画

        }
        else if (newMode==0)                // 变回普通模式
        {
            canvas.clearScreen(0);// 清空画布
            if (musicOn)
            {
                GameCanvas.playMusic(1);
            }
            // Sequence 8 plays on the transformed sprite before the normal sprite is restored.
            playerSprite.setSequence(8, true);					// 张飞逐渐消失
            // 开始显示背景和人对象
            while (!playerSprite.finished)
            {
                GameCanvas.beginFrame();
                tileMap.paint(GameCanvas.graphics);                   // 显示地图
                playerSprite.paint(GameCanvas.graphics, playerX, playerY);
                playerSprite.update();// 更新精灵
                enemySprite.paint(GameCanvas.graphics, enemyX, enemyY);
                canvas.flushFrame();
                GameCanvas.sleep(50);// 延时50毫秒
            }
            playerSprite = savedPlayerSprite;						// 张飞模式消失，恢复当前模式
            savedPlayerSprite = null;
            moveSpeed++;											// 移动速度增加
            playerSprite.reset();									// 重置动画

            // Prompts for phases already reached play again after the transformation: past
            // stage3Time the phase-two flag, otherwise past stage2Time the phase-one flag, and
            // past stage4Time the phase-three flag. With stage2Time 300, stage3Time 600 and
            // stage4Time 900, 500 elapsed frames re-arm only phase one.
            modeDialogPending = true;
            if (elapsedTicks>stage3Time)					// 当前阶段提示
            {
                phaseTwoDialogPending = true;
            }
            else if (elapsedTicks>stage2Time)
            {
                phaseOneDialogPending = true;
            }
            if (elapsedTicks>stage4Time)
            {
                phaseThreeDialogPending = true;
            }
        }
    }

    /**
     * 开始游戏关卡
     */
    private void startLevel()
    {
        canvas.clearScreen(0);                 // 清空画布
        if (musicOn)
        {
            GameCanvas.playMusic(1);
        }
        // 游戏对话框标志重置
        phaseOneDialogPending = true;
        phaseTwoDialogPending = true;
        phaseThreeDialogPending = true;
        modeDialogPending = true;

        // The chooser starts at bestLevel; key codes 1 and 16, the same ones updatePlayer uses to
        // climb, raise and lower the level, clamped to 0..bestLevel, and either soft key confirms.
        // It shows level + 1, so index 0 reads as 1.
        if (level==-99)// 如果还是-99，则表明恢复用户进度
        {
            level = bestLevel;
            // 给用户选择关卡的机会
            GameCanvas.updateKeys();// 重置用户输入
            while (!GameCanvas.isSoftKeyPressed() && !GameCanvas.isLeftSoftPressed())					// 更改当前选择关卡
            {
                GameCanvas.beginFrame();// 开始填充画布
                GameCanvas.updateKeys();// 重置用户输入
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0,GameCanvas.width,GameCanvas.height );
                GameCanvas.graphics.setColor(0xffffff);
                GameCanvas.graphics.drawString("选关： "+ (level+1),GameCanvas.width/3,GameCanvas.height/3,Graphics.LEFT|Graphics.TOP);
                if(GameCanvas.isKeyPressed(1)) // 响应用户选择
                {
                    level++;
                }
                else if(GameCanvas.isKeyPressed(16))
                {
                    level--;
                }
                if (level<0)
                {
                    level = 0;
                }
                if (level>bestLevel)
                {
                    level = bestLevel;
                }
                canvas.flushFrame();// 刷新缓冲中的图像到设备屏幕
                GameCanvas.sleep(50);// 延时0.05秒，等待消息
            }// end while
        }
        // Payment is checked against the chosen level; a refusal ends with outcome 3 before any
        // sprite is created, so this path needs no disposeSprites.
        if (!checkPayment())
        {
            gameOutcome = 3;
            return;
        }
        // The score resets on every start, including a retry after death.
        score = 0;// 分数清零
        // Loads the level's map and builds the sprites; loadLevel then places the characters and
        // clears the slots for that map.
        createSprites(level);// 读取地图并创建精灵
        loadLevel(level);// 读取关卡数据
        // Matches the first offset that slideInBoard pans from.
        tileMap.setOffset(0, -142);                        // 初始地图偏移
        Sprite sprite = new Sprite("lvup");                // 关卡开始动画
        sprite.setSequence(0, true);
        // The level-up sprite is stepped for 8 frames, whether or not its sequence has ended.
        for (int i = 0; i < 8; i++)
        {
            GameCanvas.beginFrame();
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            sprite.paint(GameCanvas.graphics,18,148);
            sprite.update();
            canvas.flushFrame();
            GameCanvas.sleep(50);
        }

        // 提醒当前关卡是第几关，残留生命
        GameCanvas.graphics.setColor(0x5c0f93);
        // Only indices 0..9 have a label; any other index draws an empty string.
        String level_index = "";
        if(level==0)
        {
            level_index = "第一关";
        }
        else if(level==1)
        {
            level_index = "第二关";
        }
        else if(level==2)
        {
            level_index = "第三关";
        }
        else if(level==3)
        {
            level_index = "第四关";
        } 
        else if(level==4)
        {
            level_index = "第五关";
        }
        else if(level==5)
        {
            level_index = "第六关";
        }
        else if(level==6)
        {
            level_index = "第七关";
        }
        else if(level==7)
        {
            level_index = "第八关";
        }
        else if(level==8)
        {
            level_index = "第九关";
        }
        else if(level==9)
        {
            level_index = "第十关";
        }
        GameCanvas.graphics.drawString(level_index,52,90,Graphics.LEFT|Graphics.TOP);
        // One life icon per remaining life, up to three, 25 pixels apart.
        if (lives>0)
        {
            GameCanvas.graphics.drawImage(selectIcon, 50, 113, Graphics.TOP|Graphics.LEFT);
        }
        if (lives>1)
        {
            GameCanvas.graphics.drawImage(selectIcon, 75, 113, Graphics.TOP|Graphics.LEFT);
        }
        if (lives>2)
        {
            GameCanvas.graphics.drawImage(selectIcon, 100, 113, Graphics.TOP|Graphics.LEFT);
        }        
        
        canvas.flushFrame();

        System.gc();
        GameCanvas.beginFrame();// 开始动画帧
        GameCanvas.sleep(2000);// 延时2秒的时间
        slideInBoard();// 从顶部展示地图
        // 循环直到游戏通关或者死亡
        while (gameOutcome==0)
        {
            GameCanvas.beginFrame();// 开始动画帧
            GameCanvas.updateKeys();                  // 重置用户输入

            // 变身计时器
            if (bonusTimer==400)                        // 变身张飞
            {
                changeMode(1);
            }
            else if (bonusTimer<=0)              // 张飞变回来
            {
                changeMode(0);
            }
            if (bonusTimer>0)
            {
                bonusTimer--;							// 计数
            }
            // 移动角色
            updatePlayer();
            elapsedTicks++;
            // While the timer runs the enemy is held in state 13, and none of the behaviours below
            // runs.
            if (invincibleTimer>0)
            {
                invincibleTimer--;
                enemyState = 13;
            }
            else
            {
                // 根据不同阶段执行对应的敌人动作
                if (mode==1)										// 如果已经变身
                {                                            
                    if (modeDialogPending)							// 变身模式，首次需要播放提示动画
                    {
                        modeDialogPending = false;
                        playAnimation(2, 17);
                    }
                    flankPlayer();									// 侧翼追击
                }
                else if (elapsedTicks>stage3Time)					// 当前阶段提示
                {
                    if (phaseTwoDialogPending)					// 当前阶段提示
                    {
                        phaseTwoDialogPending = false;
                        playAnimation(1, 15);
                    }
                    pursueAndBlock();								// 追击并堵人
                }
                else if (elapsedTicks>stage2Time)
                {
                    if (phaseOneDialogPending)					// 当前阶段提示
                    {
                        phaseOneDialogPending = false;
                        playAnimation(0, 14);
                    }
                    chasePlayer();									// 追人
                }
                else if (elapsedTicks>stage1Time)
                {
                    wanderEnemy();									// 乱逛
                }
            }
            // The phase-three prompt and the faster enemy apply in every mode, outside the
            // invincibility branch.
            if (elapsedTicks>stage4Time)
            {
                if (phaseThreeDialogPending)					// 当前阶段提示
                {
                    phaseThreeDialogPending = false;
                    playAnimation(-1, 16);
                }
                enemySpeed = 2;
            }

            drawBoard();
            canvas.flushFrame();
            // 通关检测
            if (targetScore<= score && level<9)						// 得分达标且还有下一关
            {
                gameOutcome = 1;								// 胜利（还有下一关）
                showLevelClear();
            }
            // Death needs the same column and row, offsets ignored, while not transformed and not
            // invincible.
            if ((playerPos[0]==enemyPos[0]) && (playerPos[1]==enemyPos[1])
                    && (mode==0) && (invincibleTimer<=0))
            {																// 变身模式和临时无敌时都不会死
                playDeath();									// 死亡动画
                gameOutcome = 2;								// 死了
            }
            if ((playerPos[0]==enemyPos[0]) && (playerPos[1]==enemyPos[1])
                    && (mode==1))					// 张飞模式下碰到敌人
            {
                // Set back to 100 on every frame the two share a cell, so the count only runs down
                // after they separate; it also protects the player for its remaining frames after
                // changing back.
                invincibleTimer = 100;
            }
            if (targetScore<= score)
            {
                if (level>=9)
                {												// 胜利（已经是最后一关了）
                    gameOutcome = 3;
                }
            }
            GameCanvas.sleep(50);
        }// end while
        // Sprites are released whenever the loop ends; the next startLevel builds them again.
        disposeSprites();// 释放所有的精灵
    }

    /**
     * 阶段提示动画
     * @param promptSequence 提示动画序列，小于0时不显示
     * @param enemySequence 敌人动画序列
     */
    private void playAnimation(int promptSequence, int enemySequence)
    {
        // Positions are frozen at the start, so both characters stay still for the whole
        // animation.
        int px = playerPos[1] * 36 + 56 + 36 + playerPos[3];		// 计算人物高度
        int playerX = playerPos[0] * 20 + playerPos[2] - 2;
        int playerY = px + tileMap.offsetY - 6;
        int enemyX = enemyPos[0] * 20 + enemyPos[2] - 2;
        int enemyY = enemyPos[1] * 36 + 56 + tileMap.offsetY - 6 + enemyPos[3] + 36;
        // A negative promptSequence skips the prompt sprite; phase three passes -1.
        if (promptSequence>=0)
        {
            promptSprite.setSequence(promptSequence, true);
        }

        // Ten frames at 100 ms show the prompt over the board, about one second of sleeps; then
        // the enemy plays enemySequence to its end.
        for (int i = 0; i < 10; i++)
        {
            GameCanvas.beginFrame();
            tileMap.paint(GameCanvas.graphics);
            playerSprite.paint(GameCanvas.graphics,playerX,playerY);
            enemySprite.paint(GameCanvas.graphics,enemyX,enemyY);
            if (promptSequence>=0)
            {
                promptSprite.paint(GameCanvas.graphics,GameCanvas.width/2,GameCanvas.height/2);
                promptSprite.update();
            }
            canvas.flushFrame();
            GameCanvas.sleep(100);
        }
        enemySprite.setSequence(enemySequence, true);
        while (!enemySprite.finished)
        {
            GameCanvas.beginFrame();// 开始动画帧
            tileMap.paint(GameCanvas.graphics);                   // 显示地图
            playerSprite.paint(GameCanvas.graphics,playerX,playerY);
            enemySprite.paint(GameCanvas.graphics,enemyX,enemyY);
            canvas.flushFrame();

            enemySprite.update();
            GameCanvas.sleep(50);// 延时50毫秒
        }
    }

    // 过关动画
    private void showLevelClear()
    {
        // Ends any transformation first, so the normal player sprite is used for the closing
        // animation.
        changeMode(0);
        playerState = 99;
        enemyState = 99;
        // Twenty frames run updatePlayer and drawBoard with no enemy behaviour, so only the player
        // and pending effects advance.
        for (int i = 0; i < 20; i++)
        {
            GameCanvas.beginFrame();// 开始动画帧
            updatePlayer();
            drawBoard();
            canvas.flushFrame();
            GameCanvas.sleep(50);// 延时50毫秒
        }
        GameCanvas.beginFrame();// 开始动画帧
        GameCanvas.sleep(1000);// 延时1秒
        int px = playerPos[1] * 36 + 56 + 36 + playerPos[3];		// 计算人物高度
        //移动背景
        tileMap.setOffset(0, -px + 100);
        int playerX = playerPos[0] * 20 + playerPos[2] - 2;
        int playerY = px + tileMap.offsetY - 6;
        
        int enemyX = enemyPos[0] * 20 + enemyPos[2] - 2;
        int enemyY = enemyPos[1] * 36 + 56 + tileMap.offsetY - 6 + enemyPos[3] + 36;
        playerSprite.setSequence(7, true);
        enemySprite.setSequence(12, true);

        // Fifty frames of sequences 7 and 12 on a black background, with 2.5 seconds of sleeps in
        // total.
        for (int i = 0; i < 50; i++)
        {
            GameCanvas.beginFrame();// 开始动画帧
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            playerSprite.paint(GameCanvas.graphics,playerX,playerY);
            enemySprite.paint(GameCanvas.graphics,enemyX,enemyY);
            canvas.flushFrame();
            playerSprite.update();
            enemySprite.update();
            GameCanvas.sleep(50);// 延时50毫秒
        }
    }

    /**
     * 判断是否可以沿梯子向上移动
     */
    private boolean canClimbUp()
    {
        // A positive y offset means the player has already crossed up into this row from the
        // ladder below, so climbing goes on without the state check.
        if (playerPos[3]>0)
        {
            return true;
        }
        // Otherwise the current cell must hold a ladder tile, 4 to 7, and the player must not be
        // falling (5) or striking (6).
        short tile_id = tileMap.tileAt(playerPos[0], playerPos[1]);
        if ((tile_id==4) || (tile_id==5) || (tile_id==6) || (tile_id==7))
        {
            if ((playerState==6) || (playerState==5))
            {	// 敲砸或掉落中不能移动
                return false;
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否可以沿梯子向下移动
     */
    private boolean canClimbDown()
    {
        // A negative offset means the player has crossed down into this row from above and is
        // still on its ladder, so only the state is checked.
        if (playerPos[3]<0)
        {
            if ((playerState==6) || (playerState==5))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        // Otherwise the cell below must hold a ladder tile for a climb down to start.
        short tile_id = tileMap.tileAt(playerPos[0], playerPos[1] + 1);
        if ((tile_id==4) || (tile_id==5) || (tile_id==6) || (tile_id==7))
        {
            if ((playerState==6) || (playerState==5))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否可以向左移动
     */
    private boolean canMoveLeft()
    {
        // A wall (tile 2) in the left cell stops the player once it is left of its own cell's
        // centre, so with speed 2 it halts at x offset -2.
        short tile_id = tileMap.tileAt(playerPos[0] - 1, playerPos[1]);
        if (tile_id==2 && playerPos[2]<0)			// 往左走到墙上
        {
            return false;
        }
        // While the y offset is positive, between rows on a ladder, moving left past the centre is
        // refused if the left cell holds a tile below 14.
        if (tile_id<14 && playerPos[3]>0 && playerPos[2]<0)		// 在楼梯上不能横着走
        {
            return false;
        }
        if ((playerState==6) || (playerState==5))
        {
            return false;
        }
        return true;
    }

    /**
     * 判断是否可以向右移动
     */
    private boolean canMoveRight()
    {
        // Same rules as canMoveLeft, using the right-hand cell and a positive x offset.
        short tile_id = tileMap.tileAt(playerPos[0] + 1, playerPos[1]);
        if (tile_id==2 && playerPos[2]>0)	// 往右走到墙上
        {
            return false;
        }
        if (tile_id<14 && playerPos[3]>0 && playerPos[2]>0)		// 在楼梯上不能横着走
        {
            return false;
        }
        if ((playerState==6) || (playerState==5))
        {
            return false;
        }
        return true;
    }

    /**
     * 判断玩家是否可行动
     */
    private boolean playerCanAct()
    {
        // Used only for the strike key: no strike while climbing or resting on a ladder (4, 98),
        // while striking or while falling.
        if (playerState==4 || playerState==98 || 				// 在梯子上
                playerState==6 || playerState==5)				// 敲砸或掉落中
        {
            return false;
        }
        return true;
    }

    /**
     * 敌人是否可以沿梯子向上移动
     */
    private boolean enemyCanClimbUp()
    {
        // Same rules as canClimbUp, except that only falling (5) stops the enemy.
        if (enemyPos[3]>0)			// 没站稳
        {
            return true;
        }
        short tile_id = tileMap.tileAt(enemyPos[0], enemyPos[1]);
        if ((tile_id==4) || (tile_id==5) || (tile_id==6) || (tile_id==7))
        {
            if ((enemyState==5))		// 掉落中
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 敌人是否可以沿梯子向下移动
     */
    private boolean enemyCanClimbDown()
    {
        // Same rules as canClimbDown, with only falling (5) blocking the enemy.
        if (enemyPos[3]<0)
        {
            if ((enemyState==5))		// 掉落中
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        short tile_id = tileMap.tileAt(enemyPos[0], enemyPos[1] + 1);
        if ((tile_id==4) || (tile_id==5) || (tile_id==6) || (tile_id==7))
        {
            if (enemyState==5)										// 掉落中
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 敌人是否可以向左移动
     */
    private boolean enemyCanMoveLeft()
    {
        // Same rules as canMoveLeft, with only the enemy's falling state blocking it.
        short tile_id = tileMap.tileAt(enemyPos[0] - 1, enemyPos[1]);
        if (tile_id==2 && enemyPos[2]<0)	// 撞墙
        {
            return false;
        }
        if (tile_id<14 && enemyPos[3]>0 && enemyPos[2]<0)		// 在楼梯上
        {
            return false;
        }
        if ((enemyState==5))			// 掉落中
        {
            return false;
        }
        return true;
    }

    /**
     * 敌人是否可以向右移动
     */
    private boolean enemyCanMoveRight()
    {
        // Same rules as canMoveRight, with only the enemy's falling state blocking it.
        short tile_id = tileMap.tileAt(enemyPos[0] + 1, enemyPos[1]);
        if (tile_id==2 && enemyPos[2]>0)		// 撞墙啦
        {
            return false;
        }
        if (tile_id<14 && enemyPos[3]>0 && enemyPos[2]>0)			// 在楼梯上
        {
            return false;
        }
        if ((enemyState==5))				// 掉落中
        {
            return false;
        }
        return true;
    }

    /**
     * 玩家重力计算
     */
    private void updatePlayerGravity()
    {
        short tile_id;
        // A thrown player drops 4 pixels per call whatever the tiles, crossing rows through
        // wrapPlayerPosition, until it is on row 7 with a negative offset, just after entering the
        // bottom row; it then stands at that row's centre.
        if (playerState==97)// 被炸飞
        {
            playerPos[3] += 4;
            if ((playerPos[1] == 7) && (playerPos[3] < 0))
            {
                playerState = 99;
                playerPos[3] = 0;
            }
            return;
        }
        // Ladder tiles hold the player up, so no fall starts on them.
        tile_id = tileMap.tileAt(playerPos[0], playerPos[1]);
        if (tile_id==4 || tile_id==5 || tile_id==6 || tile_id==7)
        {
            return;
        }
        // Tiles above 14 are empty; a fall starts only on a frame when the x offset is exactly 0,
        // so the player drops once centred over the gap.
        if (tile_id>14 && playerPos[2]==0)				// 脚下是空的，开始掉落
        {
            playerState = 5;
            playerPos[3] += 4;
        }
        // Crossing into a row from above leaves a negative offset; if that cell is solid (below
        // 15) the player snaps to its centre and lands.
        if (tile_id<15 && playerPos[3]<0)	// 落地
        {
            playerPos[3] = 0;
            playerState = 99;
        }
        // Row 7 is the floor; anything below it is put back on row 7.
        if ((playerPos[1] > 7))								// 不能低于最底行
        {
            playerPos[1] = 7;
            playerPos[3] = 0;
            playerState = 99;									// 待机状态
        }
    }

    /**
     * 敌人重力计算
     */
    private void updateEnemyGravity()
    {
        short tile_id;
        // Blocking jump (6 or 7): rise 4 pixels a frame until the row reaches enemyBlockRow,
        // entered at offset 18 after the wrap. That same pixel position is then given as the next
        // row down at -18, enemyBlockRow becomes the row below that, and state 97 falls toward it.
        if ((enemyState==6 || enemyState==7))
        {
            if ((enemyPos[1] != enemyBlockRow))								// 没到目标行就继续移动
            {
                enemyPos[3] -= 4;								// y 偏移
                return;
            }
            enemyPos[3] = -18;								// y 偏移
            enemyPos[1]++;
            enemyBlockRow = enemyPos[1] + 1;
            enemyState = 97;
            return;
        }
        // Drop (8 or 9): the test holds exactly when the row equals enemyBlockRow, which first
        // happens when the wrap enters that row at -18; the enemy then snaps to the centre and
        // idles. Until then it moves down 4 pixels a frame.
        if ((enemyState==8)  || (enemyState==9))
        {
            if ((enemyPos[1]==enemyBlockRow) && (!(enemyPos[1]!=enemyBlockRow) || (enemyPos[3]>=0)))						// 到达目标行
            {
                enemyPos[3] = 0;									// y 偏移
                enemyState = 99;									// 待机状态
                return;
            }
            enemyPos[3] += 4;									// y 偏移
            return;
        }
        // State 97 falls until it has entered enemyBlockRow from above.
        if ((enemyState==97))
        {
            enemyPos[3] += 4;
            if ((enemyPos[1] == enemyBlockRow) && (enemyPos[3] < 0))
            {
                enemyState = 99;
                enemyPos[3] = 0;
            }
            return;
        }		
        tile_id = tileMap.tileAt(enemyPos[0], enemyPos[1]);
        if ((tile_id==4) || (tile_id==5) || (tile_id==6) || (tile_id==7) )
        {
            return;
        }
        // An empty cell (above 14) with the enemy centred horizontally starts a fall; the drop
        // continues while the offset is negative or the cell is empty.
        if ((tile_id>14) && ((enemyPos[2]==0)))// 脚下是空的，开始掉落
        {
            enemyState = 5;
        }
        if (((enemyPos[3]<0)||(tile_id>14)) && enemyPos[2]==0)
        {
            enemyPos[3] += 4;
        }
        // Entering a solid cell from above ends the fall at its centre.
        if ((tile_id<15) && (enemyPos[3]<0))		// 站稳啦
        {
            enemyPos[3] = 0;
            enemyState = 99;
        }
    }

    // 游戏中菜单
    private void showInGameMenu()
    {
        canvas.clearScreen(0);                                  // 清空画布
        try
        {
            // 显示背景
            Image menuImage = Image.createImage("/ingamemenu.png");
            // 清空画布为黑色
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

            // Three items, so 3 is passed; the third item's label shows the current music setting.
            menuPanel.setRegion(3, 38, 73, 101, 101);
            menuPanel.addItem(0, "返回游戏", 0);
            menuPanel.addItem(1, "返回菜单", 1);
            if (musicOn)
            {
                menuPanel.addItem(2, "音乐：开", 2);
            }
            else
            {
                menuPanel.addItem(2, "音乐：关", 2);
            }

            int ret = dialog.choose(menuPanel, menuImage);
            // Returning to the main menu is expressed as a death with lives -100, which run treats
            // as a quit without the failure screen. A transformation is ended first, as at a
            // level's end, so the next game starts normal.
            if (ret==1)// 返回主菜单
            {
                gameOutcome = 2;
                lives = -100;
                bonusTimer = 0;
                changeMode(0);
            }
            else if (ret==2)
            {
                musicOn = !musicOn;
            }
            System.gc();// 释放内存数据
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // With music on, play resumes after the menu at GameCanvas.soundLevel, replaced by 1 first
        // when negative.
        if( musicOn )
        {
            if( GameCanvas.soundLevel < 0 )
            {
                GameCanvas.soundLevel = 1;
            }
            GameCanvas.playMusic( GameCanvas.soundLevel );
        }
    }

    /**
     * 更新玩家
     */
    private void updatePlayer()
    {
        // Opening the menu skips all movement and the wrap for this frame.
        if (GameCanvas.isLeftSoftPressed())// 呼出游戏中菜单
        {
            showInGameMenu();
            return;
        }
        // A thrown or striking player ignores movement keys; gravity runs here and again in
        // wrapPlayerPosition, so a thrown player drops 8 pixels per frame.
        if (playerState==97 || playerState==6)// 被炸飞或正在敲砸
        {
            updatePlayerGravity();
        }
        else if (GameCanvas.isKeyPressed(0x100)  && playerCanAct())    // 敲砸
        {
            playerState = 6;
        }
        else if (GameCanvas.keyHeld(1))// 向上爬
        {
            // Climbing up decreases the y offset.
            if (canClimbUp())
            {
                playerPos[3] -= moveSpeed;							// y 偏移
                // Climbing puts the player back on the column's centre line.
                playerPos[2] = 0;
                playerState = 4;
            }
            else
            {
                playerState = 99;
            }
        }
        else if (GameCanvas.keyHeld(16))// 向下爬
        {
            // Climbing down increases the y offset.
            if (canClimbDown())
            {
                playerPos[3] += moveSpeed;							// y 偏移
                playerPos[2] = 0;
                playerState = 4;
            }
            else
            {
                playerState = 99;
            }
        }
        else if (GameCanvas.keyHeld(64) && canMoveLeft())// 向左跑
        {
            playerPos[2] -= moveSpeed;
            playerState = 2;
        }
        else if (GameCanvas.keyHeld(4) && canMoveRight())				// 向右跑
        {
            playerPos[2] += moveSpeed;
            playerState = 3;
        }
        else
        {
            // 保持状态
            if (playerState==3)// 向右跑停了
            {
                playerState = 1;
            }
            else if (playerState==2)// 向左跑停了
            {
                playerState = 0;
            }
            else if (playerState==6)
            {
                playerState = 6;
            }
            else if (playerState==5)
            {
                playerState = 5;
            }
            else if (playerState==4)// 正站在楼梯
            {
                playerState = 98;
            }
            else if (playerState==98)// 正站在楼梯
            {
                playerState = 98;
            }
            else
            {
                playerState = 99;
            }
        }
        // Runs after every move so offsets are folded back into cell steps before drawing.
        wrapPlayerPosition();										// 边界检查
    }

    private void wrapPlayerPosition()
    {
        // At most one axis crosses per call, tested in the order right, left, down, up; column 3
        // at x offset 12 becomes column 4 at -10, within two pixels of the same spot.
        if (playerPos[2] > 10)	// 超过半格则移到下一格
        {
            playerPos[2] = -10;
            playerPos[0]++;
        }
        else if (playerPos[2] < -10)
        {
            playerPos[2] = 10;
            playerPos[0]--;
        }
        else if (playerPos[3] > 18)
        {
            playerPos[3] = -18;
            playerPos[1]++;
        }
        else if (playerPos[3] < -18)
        {
            playerPos[3] = 18;
            playerPos[1]--;
        }
        // Gravity runs after the row change, so landing and falling test the new cell.
        updatePlayerGravity();										// 修正位置才重置状态
        // Columns wrap around: left of column 0 gives column 8 and right of column 8 gives column
        // 0.
        if (playerPos[0] < 0)										// 最左边到了最右边
        {
            playerPos[0] = 8;
        }
        if (playerPos[0] > 8)									// 最右边一步到最左边
        {
            playerPos[0] = 0;
        }
    }

    /**
     * Same crossing rules and column wrap-around as wrapPlayerPosition, applied to enemyPos.
     */
    private void wrapEnemyPosition()
    {
        if (enemyPos[2] > 10)	// 超过半格则移到下一格
        {
            enemyPos[2] = -10;
            enemyPos[0]++;
        }
        else if (enemyPos[2] < -10)
        {
            enemyPos[2] = 10;
            enemyPos[0]--;
        }
        else if (enemyPos[3] > 18)
        {
            enemyPos[3] = -18;
            enemyPos[1]++;
        }
        else if (enemyPos[3] < -18)
        {
            enemyPos[3] = 18;
            enemyPos[1]--;
        }
        updatePlayerGravity();										// 修正位置才重置状态
        if (enemyPos[0] < 0)										// 最左边到了最右边
        {
            enemyPos[0] = 8;
        }
        if (enemyPos[0] > 8)									// 最右边一步到最左边
        {
            enemyPos[0] = 0;
        }
    }

    /**
     * 创建精灵对象集合
     */
    private void createSprites(int level)
    {
        try
        {
            // Loads the level's tiles first; every sprite and effect pool is rebuilt for each
            // level and released again by disposeSprites.
            tileMap.load(level);
            playerSprite= new Sprite("player");// 玩家精灵
            zhangFeiSprite= new Sprite("zhangfei");// 张飞精灵
            enemySprite= new Sprite("enemy");// 敌人精灵
            promptSprite= new Sprite("enemyx");// 提示动画精灵
            bombSprites = new Sprite[8];// 精灵集合
            debrisSprites= new Sprite[8];               // 精灵集合
            shardSprites= new Sprite[8];               // 精灵集合
            digitImage = Image.createImage("/n.png");
            for (int i = 0; i < 8; i++)// 动画初始化
            {
                bombSprites[i] = new Sprite("zhadan");
                debrisSprites[i] = new Sprite("sui");
                shardSprites[i] = new Sprite("sui2", "sui");
            }
            // Only the x of each slot is set to -1; processQueue treats a negative x or y as
            // empty, so all 20 start free.
            pendingPositions = new int[20][2];
            for (int i = 0; i < 20; i++)
            {
                pendingPositions[i][0] = -1;
            }

            System.gc();                         // 调用垃圾回收器
            GameCanvas.beginFrame();// 开始动画帧
            GameCanvas.sleep(200);						// 延时0.2秒
        }
        catch (Exception ex)
        {
            ex.printStackTrace();// 出错则显示错误
        }
    }

    /**
     * 释放精灵对象
     */
    private void disposeSprites()
    {
        // Needs a completed createSprites, since every sprite is used here without a null check;
        // afterwards the pool entries and pendingPositions are null, so drawBoard cannot run until
        // createSprites is called again.
        playerSprite.release();
        enemySprite.release();
        zhangFeiSprite.release();
        promptSprite.release();
        for (int i = 0; i < 8; i++)                            // 释放所有敲物品的精灵对象
        {
            bombSprites[i].release();
            debrisSprites[i].release();
            shardSprites[i].release();
            bombSprites[i] = null;
            debrisSprites[i] = null;
            shardSprites[i] = null;
        }
        pendingPositions = null;
        playerSprite = null;
        zhangFeiSprite = null;
        promptSprite = null;
        enemySprite = null;
        System.gc();                         // 调用垃圾回收器
        GameCanvas.beginFrame();// 开始动画帧
        GameCanvas.sleep(200);						// 延时0.2秒
    }

    /**
     * 玩家死亡
     */
    private void playDeath()
    {
        canvas.clearScreen(0);// 清空画布
        if (musicOn)
        {
            GameCanvas.playMusic(3);
        }
        // Uses drawBoard's scrolling, so the animation starts where the player was last shown.
        int px = playerPos[1] * 36 + 56 + 36 + playerPos[3];		// 计算人物高度
        tileMap.setOffset(0, -px + 100);							// 地图偏移量

        int playerX = playerPos[0] * 20 + playerPos[2] - 2;
        int playerY = px + tileMap.offsetY - 6; 					// 人物高度
        int enemyX = enemyPos[0] * 20 + enemyPos[2] - 2;
        int enemyY = enemyPos[1] * 36 + 56 + tileMap.offsetY - 6 + enemyPos[3] + 36;

        // 先跳一下
        playerSprite.setSequence(5, true);
        // A hop of 5 frames, 2 pixels each, then sequence 8 falls 6 pixels a frame until it is 36
        // pixels below the bottom edge; from y 84 with a height of 208 that takes 27 frames.
        for (int i = 0; i < 5; i++)
        {
            GameCanvas.beginFrame();
            tileMap.paint(GameCanvas.graphics);                   // 显示地图
            enemySprite.paint(GameCanvas.graphics,enemyX,enemyY);
            playerSprite.paint(GameCanvas.graphics,playerX,playerY);
            playerY -= 2;
            canvas.flushFrame();
            GameCanvas.sleep(50);// 延时50毫秒
        }
        // 掉出屏幕
        playerSprite.setSequence(8, true);
        while (playerY < GameCanvas.height+36)
        {
            GameCanvas.beginFrame();
            tileMap.paint(GameCanvas.graphics);                   // 显示地图
            enemySprite.paint(GameCanvas.graphics,enemyX,enemyY);
            playerSprite.paint(GameCanvas.graphics,playerX,playerY);
            canvas.flushFrame();
            playerSprite.update();
            GameCanvas.sleep(50);// 延时50毫秒
            playerY += 6;
        }
    }

    /**
     * 画分数情况
     */
    private void drawScore()
    {
        // Splits the score into four decimal digits, so 1350 gives 1, 3, 5 and 0; each 13 by 12
        // glyph is taken from x = digit * 13, the score from the strip's top row and the target
        // from the row at y 13, drawn 13 pixels apart from x 2.
        thousandsDigit = (byte)(score / 1000);
        hundredsDigit = (byte)((score % 1000) / 100);
        tensDigit = (byte)((score % 100) / 10);
        unitsDigit = (byte)(score % 10);
        GameCanvas.graphics.drawRegion(digitImage, (thousandsDigit * 13), 0, 13, 12, 0, 2, 2, 0);
        GameCanvas.graphics.drawRegion(digitImage, (hundredsDigit * 13), 0, 13, 12, 0, 15, 2, 0);
        GameCanvas.graphics.drawRegion(digitImage, (tensDigit * 13), 0, 13, 12, 0, 28, 2, 0);
        GameCanvas.graphics.drawRegion(digitImage, (unitsDigit * 13), 0, 13, 12, 0, 41, 2, 0);
        // Glyph 10 of the lower row is drawn at x 54, between the two numbers.
        GameCanvas.graphics.drawRegion(digitImage, 10 * 13, 13, 13, 12, 0, 54, 2, 0);
        // Only four digits are drawn, so a value above 9999 gives a thousands digit past 9 and
        // takes a glyph further along the strip.
        thousandsDigit = (byte)((targetScore) / 1000);
        hundredsDigit = (byte)((targetScore % 1000) / 100);
        tensDigit = (byte)((targetScore % 100) / 10);
        unitsDigit = (byte)((targetScore) % 10);
        GameCanvas.graphics.drawRegion(digitImage, (thousandsDigit * 13), 13, 13, 12, 0, 67, 2, 0);
        GameCanvas.graphics.drawRegion(digitImage, (hundredsDigit * 13), 13, 13, 12, 0, 80, 2, 0);
        GameCanvas.graphics.drawRegion(digitImage, (tensDigit * 13), 13, 13, 12, 0, 93, 2, 0);
        GameCanvas.graphics.drawRegion(digitImage, (unitsDigit * 13), 13, 13, 12, 0, 106, 2, 0);
    }

    /**
     * 绘制地图、角色、物品动画和分数
     */
    private void drawBoard()
    {
        // The map is scrolled so the player is drawn at y 94; every other position in this method
        // depends on this offset.
        int px = playerPos[1] * 36 + 56 + 36 + playerPos[3];		// 计算人物高度
        tileMap.setOffset(0, -px + 100);							// 地图偏移量

        int playerX = playerPos[0] * 20 + playerPos[2] - 2;
        int playerY = px + tileMap.offsetY - 6; 					// 人物高度
        int enemyX = enemyPos[0] * 20 + enemyPos[2] - 2;
        int enemyY = enemyPos[1] * 36 + 56 + tileMap.offsetY - 6 + enemyPos[3] + 36;

        tileMap.paint(GameCanvas.graphics);

        // At most one queued cell is struck per frame, which spaces chain reactions one frame
        // apart.
        processQueue();
        // 显示掉落的方块
        for (int i = 0; i < 8; i++)
        {
            if ((fallingPositions[i][0] >= 0) && (fallingPositions[i][1] >= 0) && (fallingPositions[i][2] >= 0))
            {
                // A falling tile moves 4 pixels a frame and reaches its limit 36 pixels lower
                // after 9 frames; the tile is then written into its target cell and the slot
                // freed.
                fallingPositions[i][1] += 4;									// 偏移掉落
                tileMap.paintTile(GameCanvas.graphics, fallingPositions[i][0], fallingPositions[i][1], fallingPositions[i][2]);
                if (fallingPositions[i][1]>=fallLimits[i])						// 掉到一个格子的位置，生成新的物品块
                {
                    tileMap.setTile(fallTargets[i][0], fallTargets[i][1], (byte)fallingPositions[i][2]);// 设置下行方块
                    fallingPositions[i][0] = -1;									// 清空当前坐标
                    tileMap.rebuildMapBuffer();											// 设置刷新方块
                }
            }
            if ((debrisPositions[i][0] >= 0) && (debrisPositions[i][1] >= 0))
            {// 显示碎片
                debrisSprites[i].paint(GameCanvas.graphics, debrisPositions[i][0], debrisPositions[i][1]);
            }
            if ((bombPositions[i][0] >= 0) && (bombPositions[i][1] >= 0))
            {									// 显示爆炸
                bombSprites[i].paint(GameCanvas.graphics, bombPositions[i][0], bombPositions[i][1]);
            }
            if ((shardPositions[i][0] >= 0) && (shardPositions[i][1] >= 0))
            {									// 显示碎片
                shardSprites[i].paint(GameCanvas.graphics, shardPositions[i][0], shardPositions[i][1]);
            }
            // Effect sprites are updated every frame even when their slot is free; a slot is freed
            // when its sprite reports finished.
            shardSprites[i].update();
            debrisSprites[i].update();
            bombSprites[i].update();
            // 检查是否已经播放完了
            if ((debrisSprites[i].finished))
            {
                debrisPositions[i][0] = -1;
            }
            if ((bombSprites[i].finished))
            {
                bombPositions[i][0] = -1;
            }
            if ((shardSprites[i].finished))
            {
                shardPositions[i][0] = -1;
            }
        }
        // States 97, 98 and 99 are not sequence numbers, so the sprite keeps its previous sequence
        // in those states.
        if ((playerState < 10))	// 如果是序列内的动作就启动播放
        {
            playerSprite.setSequence(playerState, false);// 设置动作序列
        }
        if ((enemyState < 14) )
        {
            enemySprite.setSequence(enemyState, false);// 设置动作序列
        }
        // Drawn only when roughly on screen: x between -20 and 176, y between -36 and 230.
        if ((playerX>-20) && (playerX < 176) && (playerY > -36) && (playerY < 230))
        {// 显示玩家
            playerSprite.paint(GameCanvas.graphics,playerX,playerY);
        }
        if ((enemyX>-20) && (enemyX < 176) && (enemyY > -36) && (enemyY < 230))
        {// 显示敌人
            enemySprite.paint(GameCanvas.graphics,enemyX,enemyY);
        }

        // 敲砸动画播放完，敲击当前格子
        if (playerSprite.finished && playerState == 6)
        {
            // A finished strike rewinds sequence 6, goes back to idle and strikes the player's own
            // cell.
            playerSprite.setSequence(6, true);
            playerState = 99;
            activateTile(playerPos[0], playerPos[1]);
        }
        // The idle states 98 and 99 freeze the sprite on its current frame.
        if ((playerState != 99) && (playerState != 98))
        {
            playerSprite.update();// 更新精灵
        }
        if ((enemyState != 99) && (enemyState != 98))
        {
            enemySprite.update();// 更新精灵
        }
        drawScore();
    }
// 方法名 ： absValue
// 功 能 ：取绝对值的通用方法
// 入口参数: value    指定数值
// 出口参数: 返回参数的绝对值
    public static final int absValue(int value)
    {
        // Integer.MIN_VALUE negates to itself and stays negative; the differences passed in by the
        // enemy code stay within a few hundred.
        if (value<0)
        {
            value = -value;
        }
        return value;
    }
    // 方法名 ： flankPlayer()
    // 功 能 ：变身状态下敌人的行动计算
    // 入口参数: 无
    // 出口参数: 无
    private void flankPlayer()
    {
        // Aims three columns past the player on the enemy's side: with the enemy to the right of a
        // player at column 4 the target is 7, otherwise 1. The target can fall outside 0..8, so a
        // player at column 7 with the enemy at 8 gives 10, which the enemy's column never equals.
        if (enemyPos[0]>playerPos[0])
        {
            targetCol = playerPos[0] + 3;
        }
        else
        {
            targetCol = playerPos[0] - 3;
        }
        targetRow = playerPos[1];
        // If the enemy must go up but cannot climb here, it walks toward the ladder on its own row
        // that is nearest to itself.
        if ((enemyPos[1] > targetRow) && (!enemyCanClimbUp()))
        {
            // Starts at -100 so the first ladder found always wins; later ones replace it only
            // when strictly closer, so ties keep the leftmost. With the enemy at column 4 and
            // ladders at 1 and 6, 6 is chosen.
            int lowest = -100;
            for (int i = 0; i < 9; i++)												// 寻找最近的梯子
            {
                short tileId = tileMap.tileAt(i, enemyPos[1]);
                if ((tileId==4) || (tileId==5) || (tileId==6) || (tileId==7))
                {
                    if (absValue(enemyPos[0] - lowest) > absValue(enemyPos[0] - i))
                    {
                        lowest = i;
                    }
                }
            }
            // With no ladder on the row the enemy makes no horizontal move this frame.
            if (lowest>= 0)
            {
                if ((enemyPos[0] > lowest) && (enemyCanMoveLeft()))
                {
                    enemyPos[2] -= enemySpeed;                                // 向左移动          
                    enemyState = 2;
                }
                else if ((enemyPos[0] < lowest) && (enemyCanMoveRight()))
                {
                    enemyPos[2] += enemySpeed;                            // 向右移动                        
                    enemyState = 3;     
                }
            }
        }
        else if ((enemyPos[1] < targetRow) && (!enemyCanClimbDown()))
        {
            // The same search on the row below, where a ladder going down starts.
            int lowest = -100;
            for (int i = 0; i < 9; i++)									// 寻找最近的梯子
            {
                short tileId = tileMap.tileAt(i, enemyPos[1]+1);
                if ((tileId==4) || (tileId==5) || (tileId==6) || (tileId==7))
                {
                    if (absValue(enemyPos[0] - lowest) > absValue(enemyPos[0] - i))
                    {
                        lowest = i;
                    }
                }
            }
            if (lowest>= 0)
            {
                if ((enemyPos[0] > lowest) && (enemyCanMoveLeft()))
                {
                    enemyPos[2] -= enemySpeed;                                // 向左移动                       
                    enemyState = 2;
                }
                else if ((enemyPos[0] < lowest) && (enemyCanMoveRight()))
                {
                    enemyPos[2] += enemySpeed;                            // 向右移动                        
                    enemyState = 3;
                }
            }
        }
        else if ((enemyPos[1]==targetRow) && (enemyPos[3] > 0) && (enemyCanClimbUp()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] -= enemySpeed;                            // 向上移动
        }
        else if ((enemyPos[1] == targetRow) && (enemyPos[3] < 0) && (enemyCanClimbDown()) )
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] += enemySpeed;                            // 向下移动
        }
        else if ((enemyPos[1] > targetRow) && (enemyCanClimbUp()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] -= enemySpeed;                            // 向上移动
        }
        else if ((enemyPos[1] < targetRow) && (enemyCanClimbDown()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] += enemySpeed;                            // 向下移动
        }
        else if ((enemyPos[0] < targetCol) && (enemyCanMoveRight()))
        {
            enemyState = 3;
            enemyPos[2] += enemySpeed;                           // 向右移动         
        }
        else if ((enemyPos[0] > targetCol) && (enemyCanMoveLeft()))
        {
            enemyState = 2;
            enemyPos[2] -= enemySpeed;                            // 向左移动     
        }
        else if (enemyPos[0]==targetCol)
        {
            enemyState = 1;
        }
        else
        {
            enemyState = 0;
        }
        // Gravity and the wrap run after every choice, even when no move was made.
        updateEnemyGravity();										// 修正位置才重置状态
        wrapEnemyPosition();
    }

    private void wanderEnemy()
    {
        long time = System.currentTimeMillis();
        // A new random target is picked after 15 seconds of clock time or on reaching the old one;
        // the first call picks one because nextWanderTime starts at 0.
        if (nextWanderTime<time || ((enemyPos[0]==targetCol) && (enemyPos[1]==targetRow)))
        {
            nextWanderTime = time + 15000;
            targetCol = GameCanvas.randomInt(0, 8);
            targetRow = GameCanvas.randomInt(0, 7);
        }

        // Same rules as flankPlayer, with the ladder search measured from the enemy's column, but
        // walking uses states 10 and 11 instead of 2 and 3.
        if ((enemyPos[1] > targetRow) && (!enemyCanClimbUp()))
        {
            int lowest = -100;
            for (int i = 0; i < 9; i++)										// 寻找最近的梯子
            {
                short tileId = tileMap.tileAt(i, enemyPos[1]);
                if ((tileId==4) || (tileId==5) || (tileId==6) || (tileId==7))
                {
                    if (absValue(enemyPos[0] - lowest) > absValue(enemyPos[0] - i))
                    {
                        lowest = i;
                    }
                }
            }
            if (lowest>= 0)
            {
                if ((enemyPos[0] > lowest) && (enemyCanMoveLeft()))
                {
                    enemyPos[2] -= enemySpeed;
                    enemyState = 10;
                }
                else if ((enemyPos[0] < lowest) && (enemyCanMoveRight()))
                {
                    enemyPos[2] += enemySpeed;
                    enemyState = 11;
                }
            }
        }
        else if ((enemyPos[1] < targetRow) && (!enemyCanClimbDown()))
        {
            int lowest = -100;
            for (int i = 0; i < 9; i++)											// 寻找最近的梯子
            {
                short tileId = tileMap.tileAt(i, enemyPos[1] + 1);
                if ((tileId==4) || (tileId==5) || (tileId==6) || (tileId==7))
                {
                    if (absValue(enemyPos[0] - lowest) > absValue(enemyPos[0] - i))
                    {
                        lowest = i;
                    }
                }
            }
            if (lowest>= 0)
            {
                if ((enemyPos[0] > lowest) && (enemyCanMoveLeft()))
                {
                    enemyPos[2] -= enemySpeed;                                
                    enemyState = 10;
                }
                else if ((enemyPos[0] < lowest) && (enemyCanMoveRight()))
                {
                    enemyPos[2] += enemySpeed;                            
                    enemyState = 11;
                }
            }
        }
        else if ((enemyPos[1]==targetRow) && (enemyPos[3] > 0) && (enemyCanClimbUp()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] -= enemySpeed;                            
        }
        else if ((enemyPos[1]==targetRow) && (enemyPos[3] < 0) && (enemyCanClimbDown()) )
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] += enemySpeed;                            
        }
        else if ((enemyPos[1] > targetRow) && (enemyCanClimbUp()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] -= enemySpeed;                            
        }
        else if ((enemyPos[1] < targetRow) && (enemyCanClimbDown()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] += enemySpeed;                            
        }
        else if ((enemyPos[0] < targetCol) &&  (enemyCanMoveRight()))
        {
            enemyState = 11;
            enemyPos[2] += enemySpeed;                          
        }
        else if ((enemyPos[0] > targetCol) &&  (enemyCanMoveLeft()))
        {
            enemyState = 10;
            enemyPos[2] -= enemySpeed;                            
        }
        else if (enemyPos[0]==targetCol)
        {
            enemyState = 1;
        }
        else
        {
            enemyState = 0;
        }
        updateEnemyGravity();								// 修正位置才重置状态
        wrapEnemyPosition();
    }

    /**
     * 追击玩家
     */
    private void chasePlayer()
    {
        // Heads for the player's cell directly; unlike flankPlayer and wanderEnemy, the ladder
        // search picks the ladder nearest the player's column, not the enemy's.
        if ((enemyPos[1] > playerPos[1]) && (!enemyCanClimbUp()))
        {
            int lowest = -100;															// 寻找离玩家最近的梯子
            for (int i = 0; i < 9; i++)
            {
                short tileId = tileMap.tileAt(i, enemyPos[1]);
                if ((tileId==4) || (tileId==5) || (tileId==6) || (tileId==7))
                {
                    if (absValue(playerPos[0] - lowest) > absValue(playerPos[0] - i))
                    {
                        lowest = i;			// 新的X坐标
                    }
                }
            }
            if (lowest>= 0)
            {
                if ((enemyPos[0] > lowest) &&  (enemyCanMoveLeft()))
                {
                    enemyPos[2] -= enemySpeed;
                    enemyState = 2;
                }
                else if ((enemyPos[0] < lowest) && (enemyCanMoveRight()))
                {
                    enemyPos[2] += enemySpeed;
                    enemyState = 3;
                }
            }

        }
        else if ((enemyPos[1] < playerPos[1]) && (!enemyCanClimbDown()))
        {
            int lowest = -100;															// 寻找离玩家最近的梯子
            for (int i = 0; i < 9; i++)
            {
                short tileId = tileMap.tileAt(i, enemyPos[1]+1);
                if ((tileId==4) || (tileId==5) || (tileId==6) || (tileId==7))
                {
                    if (absValue(playerPos[0] - lowest) > absValue(playerPos[0] - i))
                    {
                        lowest = i;
                    }
                }
            }
            if (lowest>= 0)
            {
                if ((enemyPos[0] > lowest) && (enemyCanMoveLeft()))
                {
                    enemyPos[2] -= enemySpeed;
                    enemyState = 2;
                }
                else if ((enemyPos[0] < lowest) &&  (enemyCanMoveRight()))
                {
                    enemyPos[2] += enemySpeed;
                    enemyState = 3;
                }
            }

        }
        else if ((enemyPos[1]==playerPos[1]) && (enemyPos[3] > playerPos[3]) && (enemyCanClimbUp()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] -= enemySpeed;                            
        }
        else if ((enemyPos[1] == playerPos[1]) && (enemyPos[3] < playerPos[3]) && (enemyCanClimbDown()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] += enemySpeed;                            
        }
        else if ((enemyPos[1] > playerPos[1]) && (enemyCanClimbUp()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] -= enemySpeed;                            
        }
        else if ((enemyPos[1] < playerPos[1]) && (enemyCanClimbDown()))
        {
            enemyState = 4;
            enemyPos[2] = 0;                                
            enemyPos[3] += enemySpeed;                            
        }
        else if ((enemyPos[0] < playerPos[0]) &&  (enemyCanMoveRight()))
        {
            enemyState = 3;
            enemyPos[2] += enemySpeed;                          
        }
        else if ((enemyPos[0] > playerPos[0]) &&  (enemyCanMoveLeft()))
        {
            enemyState = 2;
            enemyPos[2] -= enemySpeed;                            
        }
        else if (enemyPos[0] == playerPos[0])
        {
            enemyState = 1;
        }
        else
        {
            enemyState = 0;
        }
        updateEnemyGravity();								// 修正位置才重置状态
        wrapEnemyPosition();
    }

    /**
     * 追击并堵截玩家
     */
    private void pursueAndBlock()
    {
        // States 6 to 9 are committed block moves: while in one, only gravity and the wrap run,
        // until updateEnemyGravity returns the enemy to idle.
        if ((enemyState!=6) && (enemyState!=8) && (enemyState!=7) && (enemyState!=9))
        {
            // Within one column of the player and above it, the enemy drops one row: state 8 after
            // states 0 or 2, else 9, with enemyBlockRow one row lower.
            if ((absValue(enemyPos[0]-playerPos[0])<2) && (enemyPos[1] < playerPos[1]))
            {
                if ((enemyState!=4) && (enemyState!=98) && (enemyState!=5) && (enemyState!=97))
                {						// 不在梯子上、不在掉落中
                    if ((enemyState==0) || (enemyState==2))
                    {
                        enemyState = 8;
                    }
                    else
                    {
                        enemyState = 9;
                    }
                    enemyBlockRow = enemyPos[1] + 1;
                    return;
                }
            }
            else if ((enemyPos[0]==playerPos[0]) && ((enemyPos[1] - playerPos[1])==1))
            {
                if ((enemyState!=4) && (enemyState!=98) && (enemyState!=5) && (enemyState!=97))
                {// 不在梯子上、不在掉落中
                    if ((enemyState==0) || (enemyState==2))
                    {
                        enemyState = 6;
                    }
                    else
                    {
                        enemyState = 7;
                    }
                    enemyBlockRow = enemyPos[1] - 1;
                    return;
                }
            }
            // Otherwise the enemy chases by the same rules as chasePlayer.
            if ((enemyPos[1] > playerPos[1]) && (!enemyCanClimbUp()))
            {
                // The ladder column nearest the player's column.
                int lowest = -100;									// 寻找离玩家最近的梯子
                for (int i = 0; i < 9; i++)
                {
                    short tileId = tileMap.tileAt(i, enemyPos[1]);
                    if ((tileId==4) || (tileId==5) || (tileId==6) || (tileId==7))
                    {
                        if (absValue(playerPos[0] - lowest) > absValue(playerPos[0] - i))
                        {
                            lowest = i;			// 新的X坐标
                        }
                    }
                }
                if (lowest>= 0)
                {
                    if ((enemyPos[0] > lowest) && (enemyCanMoveLeft()))
                    {
                        enemyPos[2] -= enemySpeed;
                        enemyState = 2;
                    }
                    else if ((enemyPos[0] < lowest) && (enemyCanMoveRight()))
                    {
                        enemyPos[2] += enemySpeed;
                        enemyState = 3;
                    }
                }

            }
            else if ((enemyPos[1] < playerPos[1]) && (!enemyCanClimbDown()))
            {
                int lowest = -100;								// 寻找离玩家最近的梯子
                for (int i = 0; i < 9; i++)
                {
                    short tileId = tileMap.tileAt(i, enemyPos[1]+1);
                    if ((tileId==4) || (tileId==5) || (tileId==6) || (tileId==7))
                    {
                        if (absValue(playerPos[0] - lowest) > absValue(playerPos[0] - i))
                        {
                            lowest = i;
                        }
                    }
                }
                if (lowest>= 0)
                {
                    if ((enemyPos[0] > lowest) &&  (enemyCanMoveLeft()))
                    {
                        enemyPos[2] -= enemySpeed;
                        enemyState = 2;
                    }
                    else if ((enemyPos[0] < lowest) && (enemyCanMoveRight()))
                    {
                        enemyPos[2] += enemySpeed;
                        enemyState = 3;
                    }
                }

            }
            else if ((enemyPos[1]==playerPos[1]) && (enemyPos[3] > playerPos[3]) && (enemyCanClimbUp()))
            {
                enemyState = 4;
                enemyPos[2] = 0;                                
                enemyPos[3] -= enemySpeed;                            
            }
            else if ((enemyPos[1]==playerPos[1]) && (enemyPos[3] < playerPos[3]) && (enemyCanClimbDown()) )
            {
                enemyState = 4;
                enemyPos[2] = 0;                                
                enemyPos[3] += enemySpeed;                            
            }
            else if ((enemyPos[1]>playerPos[1]) && (enemyCanClimbUp()))
            {
                enemyState = 4;
                enemyPos[2] = 0;                                
                enemyPos[3] -= enemySpeed;                            
            }
            else if ((enemyPos[1]<playerPos[1]) && (enemyCanClimbDown()))
            {
                enemyState = 4;
                enemyPos[2] = 0;                                
                enemyPos[3] += enemySpeed;                            
            }
            else if ((enemyPos[0]<playerPos[0]) && (enemyCanMoveRight()))
            {
                enemyState = 3;
                enemyPos[2] += enemySpeed;                          
            }
            else if ((enemyPos[0]>playerPos[0]) && (enemyCanMoveLeft()))
            {
                enemyState = 2;
                enemyPos[2] -= enemySpeed;                            
            }
            else if (enemyPos[0]==playerPos[0])
            {
                enemyState = 1;
            }
            else
            {
                enemyState = 0;
            }
            updateEnemyGravity();								// 修正位置才重置状态
            wrapEnemyPosition();
        }
        else
        {
            updateEnemyGravity();								// 修正位置才重置状态
            wrapEnemyPosition();
        }
    }

    /**
     * 在指定格子播放碎片动画（sui2）
     * @param x 格子列
     * @param y 格子行
     */
    private void spawnShard(int x, int y)
    {
        // Converts the cell to screen coordinates with the current map offsets, using the same y
        // formula as the characters.
        int px = x * 20 + tileMap.offsetX;
        int py = y * 36 + tileMap.offsetY - 6 + 36 + 56;
        int located = 0;
        // Takes the first free slot, and setting i to 9 ends the loop; if all eight are busy,
        // located stays 0 and slot 0 is restarted.
        for (int i = 0; i < 8; i++)// 定位空闲槽位
        {
            if ((shardPositions[i][0]<0 || shardPositions[i][1]<0))
            {
                located = i;
                i = 9;
            }
        }
        shardPositions[located][0] = px;
        shardPositions[located][1] = py;
        shardSprites[located].setSequence(0, true);
    }

    /**
     * 在指定格子播放碎片动画（sui）
     * @param x 格子列
     * @param y 格子行
     */
    private void spawnDebris(int x, int y)
    {
        int px = x * 20 + tileMap.offsetX;
        int py = y * 36 + tileMap.offsetY - 6 + 36 + 56;
        // Same slot search as spawnShard: the first free slot, or slot 0 when all are busy.
        int tail = 0;
        for (int i = 0; i < 8; i++)
        {
            if ((debrisPositions[i][0]<0 || debrisPositions[i][1]<0))
            {
                tail = i;
                i = 9;
            }
        }
        debrisPositions[tail][0] = px;
        debrisPositions[tail][1] = py;
        debrisSprites[tail].setSequence(0, true);
    }

    /**
     * 在指定格子播放爆炸动画
     * @param x 格子列
     * @param y 格子行
     */
    private void spawnBomb(int x, int y)
    {
        int px = x * 20 + tileMap.offsetX;
        int py = y * 36 + tileMap.offsetY - 6 + 36 + 56;
        // Same slot search as spawnShard: the first free slot, or slot 0 when all are busy.
        int tail = 0;
        for (int i = 0; i < 8; i++)
        {
            if ((bombPositions[i][0]<0 || bombPositions[i][1]<0))
            {
                tail = i;
                i = 9;
            }
        }
        bombPositions[tail][0] = px;
        bombPositions[tail][1] = py;
        bombSprites[tail].setSequence(0, true);
    }

    /**
     * 生成掉下来的方块
     * @param targetX 目标格子列
     * @param targetY 目标格子行
     * @param tileId 掉落的方块
     */
    private void spawnFalling(int targetX, int targetY, int tileId)
    {
        // A slot counts as free by a negative x or y; drawBoard frees a landed slot by setting x
        // to -1. With all eight busy, slot 0 is reused.
        int tail = 0;
        for (int i = 0; i < 8; i++)												// 定位空闲的槽位设置动画
        {
            if ((fallingPositions[i][0]<0 || fallingPositions[i][1]<0))
            {
                tail = i;
                i = 9;
            }
        }
        fallTargets[tail][0] = targetX;
        fallTargets[tail][1] = targetY;
        int px = targetX * 20 + tileMap.offsetX - 2;
        int py = targetY * 36 + tileMap.offsetY - 6 + 56 - 36;
        fallingPositions[tail][0] = px;
        fallingPositions[tail][1] = py;
        fallingPositions[tail][2] = tileId;
        // One row's height below the start, so the tile falls exactly one row in 9 frames.
        fallLimits[tail] = py + 36;
    }

    /**
     * 处理队列中的下一个待敲击格子
     */
    private void processQueue()
    {
        // pendingPositions is a 20-slot ring, and a negative coordinate means nothing is waiting.
        // The read index advances only when an entry is processed, and that slot is then marked
        // empty again.
        if (pendingPositions[queueReadIndex][0]<0 || pendingPositions[queueReadIndex][1]<0)
        {
            return;
        }
        // activateTile can add more cells to the ring, and those are struck on later frames.
        activateTile(pendingPositions[queueReadIndex][0], pendingPositions[queueReadIndex][1]);
        pendingPositions[queueReadIndex][0] = -1;
        queueReadIndex++;
        if (queueReadIndex >= 20)
        {
            queueReadIndex = 0;
        }
    }

    /**
     * 方块加入激活队列
     */
    private void enqueueTile(int targetX, int targetY)
    {
        // Writes at the write index and advances it, wrapping at 20; with 20 entries still
        // pending, the next write lands on the slot the reader takes next.
        pendingPositions[queueWriteIndex][0] = targetX;
        pendingPositions[queueWriteIndex][1] = targetY;
        queueWriteIndex++;
        if (queueWriteIndex >= 20)
        {
            queueWriteIndex = 0;
        }
    }

    /**
     * 激活方块
     */
    private void activateTile(int targetX, int targetY)
    {
        // Each tile id moves to its next state: 3 becomes 10 for 100 points, 0 becomes 11 and then
        // 10 for 200, 1 becomes 12, 13 and then 10 for 500. In mode 1 the middle states are queued
        // again, so one strike finishes the item over the next frames.
        short tile_id = tileMap.tileAt(targetX, targetY);
        int markDirty = 0;
        // Tile 9 breaks to 10; the tile above is emptied to 99 while a falling copy of it drops
        // into this cell.
        if (tile_id==9)// 敲坏了箱子，上方物品掉下来
        {
            tileMap.setTile(targetX, targetY, (byte)10);
            spawnFalling(targetX, targetY, tileMap.tileAt(targetX, targetY - 1));
            tileMap.setTile(targetX, targetY - 1, (byte)99);
            markDirty = 1;
        }
        else if (tile_id==3)
        {
            tileMap.setTile(targetX, targetY, (byte)10);
            spawnDebris(targetX, targetY);
            markDirty = 1;

            score += 100;
        }
        else if (tile_id==0)
        {
            tileMap.setTile(targetX, targetY, (byte)11);
            markDirty = 1;
            tileMap.rebuildMapBuffer();
            if (mode==1)// 变身模式下一次敲碎
            {
                enqueueTile(targetX, targetY);
            }
        }
        else if (tile_id==11)
        {
            tileMap.setTile(targetX, targetY, (byte)10);                                 
            spawnDebris(targetX, targetY);
            markDirty = 1;

            score += 200;
        }
        else if (tile_id==1)
        {
            tileMap.setTile(targetX, targetY, (byte)12);
            markDirty = 1;
            tileMap.rebuildMapBuffer();
            if (mode==1)
            {
                enqueueTile(targetX, targetY);
            }

        }
        else if (tile_id==12)
        {
            tileMap.setTile(targetX, targetY, (byte)13);
            markDirty = 1;
            tileMap.rebuildMapBuffer();
            if (mode==1)// 变身模式下一次敲碎
            {
                enqueueTile(targetX, targetY);
            }

        }
        else if (tile_id==13)
        {
            tileMap.setTile(targetX, targetY, (byte)10);
            
            spawnDebris(targetX, targetY);
            markDirty = 1;

            score += 500;
        }
        else if (tile_id==14)
        {
            tileMap.setTile(targetX, targetY, (byte)10);                                 
            spawnDebris(targetX, targetY);
            markDirty = 1;

            // Starts the countdown that the frame loop watches for 400 to transform the player.
            bonusTimer = 400;										// 敲破道具箱，开始变身计时
   
        }
        else if (tile_id==8)// 敲到炸弹
        {
            // A bomb breaks to 10 and queues each chain-reacting cell along its row, rightward
            // then leftward, stopping at the first that does not; queued bombs spread along the
            // same row in turn. The player is thrown (state 97) unless already on row 7.
            tileMap.setTile(targetX, targetY, (byte)10);

            spawnBomb(targetX, targetY);

            int aftX = targetX + 1;
            while (isPassableTile(aftX, targetY) && aftX < 9)
            {
                enqueueTile(aftX, targetY);
                aftX++;
            }
            aftX = targetX - 1;
            while (isPassableTile(aftX, targetY) && aftX >= 0)
            {
                enqueueTile(aftX, targetY);
                aftX--;
            }
            playerSprite.setSequence(5, true);                         //起飞
            if (playerPos[1] < 7)
            {
                playerState = 97;
            }
            markDirty = 1;
            tileMap.rebuildMapBuffer();// 触发爆炸地图方块刷新
        }
        else if (tile_id==5)// 梯子
        {
            // Ladder tile 5 becomes 10 and tile 4 becomes 99; each queues the cell above while it
            // holds tile 4, so a ladder breaks upward one cell per frame at 100 points each.
            tileMap.setTile(targetX, targetY, (byte)10);
            spawnShard(targetX, targetY);
            if (tileMap.tileAt(targetX, targetY - 1)==4)
            {
                enqueueTile(targetX, targetY - 1);					// 连带敲掉上面的梯子
            }
            markDirty = 1;

            score += 100;
        }
        else if (tile_id==4)
        {
            tileMap.setTile(targetX, targetY, (byte)99);
            spawnShard(targetX, targetY);
            if (tileMap.tileAt(targetX, targetY - 1)==4)
            {
                enqueueTile(targetX, targetY - 1);
            }
            markDirty = 1;

            score += 100;
        }
        // rebuildMapBuffer runs once more whenever anything changed, even if a branch has already
        // called it.
        if (markDirty!=0)
        {
            tileMap.rebuildMapBuffer();                                          //标志地图需要重新绘制
        }
    }

    /**
     * 判断格子是否会被炸弹连带敲击
     * @param x 格子列
     * @param y 格子行
     * @return 是否连带
     */
    private boolean isPassableTile(int x, int y)
    {
        // True for tiles 0, 1, 3, 5, 8, 9, 11, 12 and 13, the tiles a bomb blast passes through;
        // any other id, such as 2, 4, 10, 14 or 99, stops it.
        short tileId = tileMap.tileAt(x, y);
        if ((tileId != 9 && tileId != 3 && tileId != 0 && tileId != 11) && 
                (tileId != 1 && tileId != 12 && tileId != 13 && tileId != 5 && tileId != 8))
        {
            return false;
        }
        return true;
    }

    /**
     * 保存过关记录
     */
    public static final void saveBestLevel()
    {
        try
        {
            // Same placeholder-then-overwrite pattern as saveUnlock: bestLevel is cast to a byte
            // and stored in record 1, and the store is then closed.
            RecordStore recordStore = RecordStore.openRecordStore( "HitIt", true );  
            if (recordStore.getNumRecords()<1)
            {
                recordStore.addRecord(saveBuffer,0,saveBuffer.length);
            }
            saveBuffer[0] = (byte)bestLevel;
            recordStore.setRecord(1,saveBuffer,0,saveBuffer.length);
            recordStore.closeRecordStore(); 
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }    
}

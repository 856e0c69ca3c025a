/*
 * Holds the game's player-facing text as public static constants: battle messages, menu labels,
 * equipment and item names, the start menu, story dialogues, help pages and the ending narration.
 * No code here reads or changes these values. The entries have no keys, so each one can only be
 * picked by its array index, and inserting or reordering entries shifts every later index.
 * Multi-page texts are String arrays with one element per page, and some single strings join
 * several segments with '|'.
 */
package com.selleza.javagame.sacredsaber;

public final class GameText {
    /**
     * Every field is static, so the constants are reached through the class itself and this shared
     * instance carries no state of its own.
     */
    public static final GameText INSTANCE = new GameText();
    /**
     * One-element arrays give single-line battle messages the same String[] shape as the
     * multi-page scenes in storyDialogues.
     */
    public static final String[] enemyAppearText = {"敵人出現了!"};
    public static final String[] selectAttackPartText = {"選擇攻擊部位"};
    public static final String[] selectDefensePartText = {"選擇防禦部位"};
    public static final String[] enemyDefenseSuccessText = {"敵人防禦成功"};
    public static final String[] defenseSuccessText = {"防禦成功"};
    /**
     * Two parts in order: the success line, then a label ending in a space, so anything appended
     * after it stays separated by that space.
     */
    public static final String[] attackResultTexts = {"攻擊成功!!", "敵人受傷 "};
    public static final String fatalHitText = "致命一擊!!";
    public static final String enemyFatalHitText = "敵人致命一擊";
    /**
     * Same shape as attackResultTexts: a result line first, then a label with a trailing space.
     */
    public static final String[] defenseFailResultTexts = {"防禦失敗!!", "造成傷害 "};
    /**
     * One string holding two segments split by '|'; the second segment has no value attached here.
     */
    public static final String[] battleEndTexts = {"戰鬥結束!!|獲得經驗值"};
    /**
     * Four '|' segments; attack and defence state +1 outright, while the last segment ends in
     * 'HP+' with no number after it.
     */
    public static final String[] levelUpText = {"LEVEL UP!!|攻擊力 ATT+1|防禦力 DEF+1|生命值 HP+"};
    /**
     * Index 0 is the success message and index 1 the failure message, each in its own one-element
     * array.
     */
    public static final String[][] escapeResultTexts = {new String[]{"逃跑成功!!"}, new String[]{"逃跑失敗!!"}};
    /**
     * Three option lists of four, three and two entries; each ends with the same close label, so
     * close is always at index length minus one.
     */
    public static final String[][] mainMenuItems = {new String[]{"狀態", "裝備", "道具", "關閉"}, new String[]{"使用", "丟棄", "關閉"}, new String[]{"使用", "關閉"}};
    /**
     * Thirteen name and effect pairs. Indices 0 to 4 are armour for the five body parts used in
     * combat (right arm, head, chest, lower body, left arm), 5 to 7 are shields and 8 to 12 are
     * weapons. Within the shield and weapon groups, the bonus rises by one at each step.
     */
    public static final String[][] equipmentItems = {new String[]{"右臂護甲", "右臂防禦+2"}, new String[]{"頭部盔甲", "頭部防禦+2"}, new String[]{"胸部護甲", "胸部防禦+2"}, new String[]{"胯部護甲", "下部防禦+2"}, new String[]{"左臂護甲", "左臂防禦+2"}, new String[]{"木盾", "整體防禦+1"}, new String[]{"鋼盾", "整體防禦+2"}, new String[]{"聖光盾", "整體防禦+3"}, new String[]{"旅人匕首", "攻擊力+1"}, new String[]{"銀龍劍", "攻擊力+2"}, new String[]{"黃金獵刀", "攻擊力+3"}, new String[]{"烈火劍", "攻擊力+4"}, new String[]{"聖光劍", "攻擊力+5"}};
    /**
     * Mixed table: only indices 0 to 6 are item name and description pairs. Later entries are
     * messages and option lists, for example index 7 for an empty bag, 8 for the use, discard and
     * leave choices, 12 for a success and failure pair, and 14 for an obtain label with a full-bag
     * message.
     */
    public static final String[][] itemList = {new String[]{"護身符", "用途不明"}, new String[]{"夜明珠", "用途不明"}, new String[]{"紅水晶", "用途不明"}, new String[]{"小補血藥", "HP +5"}, new String[]{"大補血藥", "HP +10"}, new String[]{"聖水", "麻痺敵方"}, new String[]{"聖光彈", "靈力攻擊"}, new String[]{"物品袋已空"}, new String[]{"使用", "丟棄", "離開"}, new String[]{"該物品無法丟棄"}, new String[]{"該物品已丟棄"}, new String[]{"該物品無法使用"}, new String[]{"成功", "失敗"}, new String[]{"敵人麻痺中"}, new String[]{"獲得", "物品袋已滿"}};
    /**
     * Six pause-menu entries in order: continue, view, save, load, help, quit game. The single
     * labels below repeat the save, load and help words as standalone strings.
     */
    public static final String[] menuOptions = {"繼續", "檢視", "儲存", "載入", "說明", "結束遊戲"};
    public static final String exitLabel = "離開";
    public static final String saveLabel = "儲存";
    public static final String loadLabel = "載入";
    public static final String helpLabel = "說明";
    public static final String confirmLabel = "確定";
    /**
     * Three start-screen choices in order: new game, load game, instructions.
     */
    public static final String[] startMenuOptions = {"開始新遊戲", "載入遊戲", "使用說明"};
    public static final String noSaveRecordText = "沒有儲存紀錄";
    public static final String saveSuccessText = "遊戲儲存成功";
    /**
     * Each inner array is one scene, read page by page in element order. A page may join lines
     * with '|'. Choice pages begin with 'zs' followed by options split by '|', such as use or not
     * use in the first two scenes.
     */
    public static final String[][] storyDialogues = {new String[]{"找到上樓的魔法陣", "zs使用|不使用"}, new String[]{"找到下樓的魔法陣", "zs使用|不使用"}, new String[]{"台座上好像放著什麼呢?", "拿到紅水晶了"}, new String[]{"夜明珠自其中浮現", "拿到夜明珠了"}, new String[]{"在陌生的建築物中醒來", "這裏是那裏?", "對了,我記得我已死在戰場,胸口被劍刺穿,失去了意識", "啊,那不是夢,那是真的", "那我怎麼會在這裏呢?", "到底是怎麼回事?怎樣想都弄不清楚,總之先查看這是什麼地方吧!"}, new String[]{"牆上有個按紐,標示著", "按按看嗎?", "zs按|不按"}, new String[]{"這裡有個按鈕，按按看會發生什麼狀況", "......", "下方有什麼在動|好像有什麼聲音!"}, new String[]{"下面有什麼在動|好像有什麼聲音!"}, new String[]{"牆上有一個鑰匙孔"}, new String[]{"紅水晶閃閃發光著!|遠處有什麼在動,好像有什麼聲音"}, new String[]{"夜明珠閃著刺眼的光芒!", "........", "夜明珠消失了"}, new String[]{"牆壁上有一個圓圓的凹洞|不知是做什麼用的"}, new String[]{"牆壁上有一個圓圓的凹洞", "把護身符放進去看看...", "從牆壁裏現出了一樣物品"}, new String[]{"咦...|你是...", "啊!你就是 Rick說過的新人吧!", "我是Alex|關於我的事你由Rick那裏聽說了吧?", "6樓有一面附有鑰匙孔的牆,可是到那裏就無法前進了", "在2樓有個房間,那裡頭應該有鑰匙。可是我無法進入那個房間", "你也來幫我一起找鑰匙吧!", "沒有鑰匙的話，怎樣都進不了6樓", "另外,給你一個木盾,還有聖水與聖光彈，對你應該有幫助", "獲得木盾|獲得聖水|獲得聖光彈", "再會了!"}, new String[]{"喂,你怎麼那麼慢?", "我找到鑰匙了,果然在3樓", "如果這也可以打開6樓的話,那該有多好!", "哇!真令人期待!|那我先走了"}, new String[]{"喔!你來了|現在剛好在試鑰匙", "(開門聲...）", "遠處傳來牆壁移動的聲音", "看來進行的蠻順利的", "終於進到這房間裡了|再會了"}, new String[]{"......", "......", "......", "事情有點不對勁!", "Alex亡靈開始攻擊"}, new String[]{"敵人出現了!", "等等!|我不是敵人", "我的名字是Rick,生前是王宮騎士.", "真是嚇到我了,為何除了我們之外,還有其他有意識的人存在呢?", "咦?難道你剛來這裡嗎?", "原來如此,你應該感到很混亂吧!我解釋現在的狀況給你聽", "首先,從這座塔開始說明|你知道Ball Curia的傳說嗎?女神Ball Curia會收集在戰役中犧牲的騎士靈魂", "並將其聚集在某一個塔中,測試他們的勇氣及力量", "為了展現勇氣及力量,我們必須爬上塔頂,失敗的話,將永遠成為徘徊在塔中的亡靈", "在塔中,你的意識會漸漸消失,久而久之就變成亡靈,所以不儘快登上塔頂是不行的", "對了,再來說明魔法陣的用途", "魔法陣可通往不同樓層,共有兩種|紅色是上樓|藍色是下樓", "此外,有的魔法陣可一次移動數個樓層", "大概就這樣", "另外,這裡有一把小刀和補血藥，對你應該很有幫助", "獲得旅人匕首|獲得小補血藥", "對了,|除了你和我之外,還有一位伙伴,他叫做Alex", "我們倆一向個別行動,他應該在樓上的某處吧!他扛著一把大劍,你遇到他就會知道了", "我話太多了|總之,我們就同心協力登上塔頂吧!", "分別行動吧!這樣比較方便,那我就從這邊出發,回頭見!"}, new String[]{"剛好有個東西要交給你", "我剛剛在這邊撿到一樣物品,我的物品袋已經裝不下了,正不知如何是好.", "就請你收下它吧!", "基本上,在這塔中不會有無用的物品|這物品以後應該會用到吧!", "拿到護身符了"}, new String[]{"啊!你也遇到了嗎?", "...Alex的亡靈|難道他也成了亡靈?", "下次遇到Alex時,不得不刀刃相向了", "真是可悲...", "沒時間了,我先走了"}, new String[]{"你對這個塔有何看法?", "這些亡靈也曾是驍勇善戰的人,死後卻被困在這座塔而變成亡靈", "我不允許我所尊敬的勇士們成為這樣的奴隸,這對他們的靈魂來說是一種侮辱", "我登上塔頂是為了打倒Ball Curia,而不是為了去神的國度", "Ball Curia如果被打倒的話,這些亡靈就可以解脫了", "所以請不要成為亡靈", "我實在不想跟你對打"}, new String[]{"讓你久等了,這一層好像只有一條路,而且有兩個藍色的魔法陣", "我想這裡應該不是塔頂", "如果我們彼此進入不同的魔法陣,應該會有一方可以繼續前進", "我們走吧!!"}, new String[]{"這前面有個魔法陣", "你先去看看那魔法陣是通往哪裡的"}, new String[]{"這前面的魔法陣由我來調查", "請你去調查另一邊的魔法陣"}, new String[]{"啊!太好了...|在還有意識的情況下遇到你", "我遇到Alex的亡靈了,終究我還是無法對他刀刃相向", "......|我太天真了吧!|不管是生前或現在,都是一樣", "在意識消失前,有件事想拜託你", "但想請你先去調查前方的房間.總覺得裡面應該有什麼東西.."}, new String[]{"想請你調查這房間的最裡面"}, new String[]{"紅水晶...|在那裡面發現的", "也許這就是登上塔頂的關鍵", "我曾經跟你說過想打倒Ball Curia吧!", "......|這就是我想拜託你的事,請你打倒Ball Curia吧!", "我不能允許死者的靈魂被侮辱,這種塔跟本不應該存在", "......", "意識...|漸漸不清了", "這把烈火劍就交給你吧!", "我拿烈火劍去挑戰Ball Curia,但是卻無法對他造成任何傷害", "傳說中一定要找到聖光劍,才能打倒Ball Curia", "聖光劍的守護者聽說在11樓", "最後，告訴你我的本名...", "我叫Remor Windsor|Windsor王國的王子", "生前是你的死對頭...", "緣分真是神奇,立場狀況不一樣,也可以成為好友...", "獲得烈火劍"}, new String[]{"你來了,勇士", "我就是Ball Curia,是天界的騎士,也是這個塔的主人", "來吧!|到神的國度去,眾神都在等著你呢!", "......", "為何不過來?|難道你和那金髮男子一樣,都想把我打倒嗎?", "嗯...|如果是這樣,就沒辦法了", "Ball Curia開始攻擊"}, new String[]{"後面的門關上了,而且Rick也成為敵人了", "明明我認為打倒他是一件正義的事,到底我所信奉的正義是什麼呢?"}, new String[]{"打倒Ball Curia的話,Rick跟Alex的靈魂就不會像現在這樣了吧!", "為了他們的名譽,一定要打倒Ball Curia"}, new String[]{"來到伸手不見五指的廣場上..."}, new String[]{"這裡好像是競技場的樣子"}, new String[]{"牆上好像寫著字..", "這一層中有7個裝有按鈕的牆壁,按下按鈕的話,不知哪裡的門會打開,或哪裡的門會關上", "按鈕的數字有著某種關連,仔細想想吧!"}, new String[]{"好長的通道呀!"}, new String[]{"Alex難道已成為亡靈了嗎?"}, new String[]{"......|我..我在哪裡|我變成亡靈了嗎？", "對不起,對你拔刀相向,我真的不知道自己在做什麼?可恨的Ball Curia", "......", "意識又開始不清了,這個聖光盾就給你裝備,下次再遇到我,請不要手下留情,盡快阻止我做傻事", "......", "再...再見..."}, new String[]{"敵人出現了!", "等等!|我不是敵人", "我跟哥哥人稱黃金雙臂,雖然變成亡靈,可是由於有黃金護甲,所以依舊保有自己的意識", "前幾天有個魔法師居然殺了我哥哥,搶了他的黃金右臂,現在他也變成無意識的亡靈了", "如果你幫我報仇,我願意將我的黃金左臂給你", "這個魔法師好像就躲在西邊的幾個房間之中,一切就拜託你了"}, new String[]{"謝謝你!|這個黃金左臂你拿去吧!", "我將會成為無意識的亡靈,你再見到我時,請不要手下留情"}, new String[]{"你們休想搶走我的黃金右臂"}, new String[]{"競技場的冠軍啊!這柄黃金獵刀可以象徵你的榮耀", "獲得黃金獵刀"}, new String[]{"你想取得聖光劍嗎?", "先通過我這一關再說"}, new String[]{"啊!|我居然輸了", "說起來慚愧,聖光劍前幾天已經被一群亡靈搶走,我雖然是守護者,卻打不過他們", "他們就在13樓西北方的房間內,總共有三個人", "假如你打贏他們，那麼聖光劍就是你的了"}, new String[]{"大膽小賊,竟敢打攪我家主人休息"}, new String[]{"Rick!|你是Rick嗎?", "......", "Rick雖然已變成無意識的亡靈,可是依舊想著要如何打倒Ball Curia", "為了達成他的心願,我不得不與他拔刀相向", "命運真是殘酷啊!"}, new String[]{"啊!這是哪裡...", "又見到你了,我心中只想著要取得聖光劍,沒想到替你帶來那麼多困擾,真是抱歉", "我幫你在前方開了一個魔法陣,直接通到4樓,利用紅水晶打開被封印的大門,就可以通到塔頂了", "......", "意識又開始模糊了,你一定要完成我的心願,解救這些痛苦的無辜靈魂", "獲得聖光劍"}, new String[]{"咦!無法前進|好像有一片看不見的牆擋著"}, new String[]{"不...,不可能,我居然敗了...", "可惡!這次雖然輸了,但我是永生不滅的,因為我是偉大的戰神,Ball Curia", "不久之後,我絕對會再重建這座塔"}, new String[]{"啊!|Rick...", "......", "這裡是哪裡?", "莫非...|Ball Curia已經被打倒了!", "謝謝你解救這些被囚禁的靈魂,你的名字將為後世所傳頌,我也該回到我應去的地方了", "謝謝你!|我的好朋友"}};
    /**
     * Help pages as a flat list. Entries starting with a digit and ')' open the two numbered
     * sections, entries starting with '#' are subheadings, and the key lists map keypad digits to
     * actions. A single-space entry comes just before the final credit line.
     */
    public static final String[] helpText = {"1).遊戲方式", "#簡介", "這是以自己的觀點看出去繪製場景的3D.主角必須攻上塔頂並完成任務.途中會有許多戰鬥及試煉必須通過.", "#戰鬥方式", "在塔裏遊走時敵人會隨機出現,戰鬥時非僅命令式地使用'攻擊'或'逃跑'來面對敵人,而是自由選擇攻擊敵人頭,下部,右臂,左臂,胸等5處,敵人這5處之中有一處是弱點,攻擊弱點才能對敵人造成傷害,每次戰鬥後會有不同程度的收穫或傷害.", "#故事場景", "故事場景會交代故事及通關重點，請注意所有文字及對話.", "#收集物品", "過關時會獲得各種物品,之後可從物品袋中取用物品幫助通關", "#儲存遊戲", "儲存遊戲進度，下次可從儲存處繼續遊戲", "2).按鍵操作方法", "#遊走樓面:", "數字鍵", "1:檢視", "2:前進", "4:左轉", "5:地圖", "6:右轉", "8:後退", "#攻擊:", "數字鍵 ", "1:使用物品", "2:攻擊頭部", "4:攻擊右臂", "5:攻擊胸部", "6:攻擊左臂", "8:攻擊下部", "0:逃跑", "#防禦:", "數字鍵 ", "2:防禦頭部", "4:防禦右臂", "5:防禦身體", "6:防禦左臂", "8:防禦下部", "#檢視:", "數字鍵 ", "1:開啟/關閉", "2:向上移動", "5:確認", "8:向下移動", "#對話:", "數字鍵", "2:上一頁", "5:結束對話", "8:下一頁", "*方向鍵的上下左右箭頭相對應於操作數字鍵2,8,4,6", "選擇/確認鍵對應數字鍵5", " ", "Powered By Example Studio, (C)SAMPLE GAMES"};
    /**
     * Two narration sequences: index 0 tells the legend of the tower, and index 1 describes the
     * tower vanishing after Ball Curia's defeat.
     */
    public static final String[][] endingStory = {new String[]{"遠古的傳說中,在戰爭中犧牲的戰士們,其靈魂不會昇天,而是去到一個塔裏", "據說是女神Ball Curia為募集各天神的保鏢,而把戰士們的靈魂集合起來", "並在塔裏施予試練,能夠通過試練並登上塔頂,就能成為聖騎士,到眾神的國度去", "若無法通過試練,便永遠成為在塔裏流浪的亡靈.", "我曾為未來及正義而戰鬥,但途中卻丟了性命", "然而,我真正的戰鬥竟是在死亡後才開始"}, new String[]{"塔消失了,戰敗的Ball Curia靜靜回到天際", "曾被束縛的靈魂們已解放了,也包括了Rick和Alex的靈魂吧!", "被束縛在塔裡的勇士們從此重生了", "重生之後,這塔裏所發生的一切都會被遺忘吧!但為解放勇士的靈魂而戰鬥的正義之心是不會消失的", "即使重生,在塔裏展現的聖潔之心也不會喪失.", "當解放的靈魂們消失在天空的另一端時,我的靈魂也將有新的歸屬"}};
}

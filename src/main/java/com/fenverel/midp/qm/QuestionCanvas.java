/*
 * Shows one quiz question at a time on a canvas and turns key presses into answer choices and
 * moves between questions. The constructor takes the session, question set and answer sheet from
 * the midlet and resumes at the offset saved in the session. navigate records the selected or
 * typed answer, picks the next offset by route label, skip flag or single step, and saves it back
 * to the session; refreshQuestion then restores any stored answer for the new question. paint
 * wraps title and choice text through a cache keyed by offset, draws a progress banner, the
 * choices with the selection highlighted and a scroll bar, and scrolls until the selected choice
 * fits. Text questions are edited in a midlet dialog instead, and submitInput brings the typed
 * text back; every key and command is also written to the midlet's event log.
 */
package com.fenverel.midp.qm;

import com.fenverel.server.qm.AnswerSheet;
import com.fenverel.server.qm.AnswerStream;
import com.fenverel.server.qm.Question;
import com.fenverel.server.qm.QuestionSet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/**
 * Question display canvas.
 *
 */
final public class QuestionCanvas extends Canvas
    implements CommandListener
{
    /**
     * The owning midlet, used for session data, screens, alerts, the event log and the end-of-quiz
     * callback.
     */
    final private QMAbstractMIDlet midlet;

    /* Application data */
    final private ScoreRecord progress;
    /**
     * Question set and answer sheet are captured once at construction; answers are written into
     * and read back from answerStore by question id.
     */
    final private QuestionSet quiz;
    final private AnswerSheet answerStore;

    /* Question attributes */
    private Question question;

    /**
     * Number of the highlighted choice as shown on screen, from firstIndex to lastIndex, or -1 for
     * no selection.
     */
    private int selectedAnswer = -1;
    /**
     * Non-null only while the current question takes typed text; paint draws nothing then, since
     * the text is edited in a midlet dialog.
     */
    private String inputText;
    /**
     * Range of choice numbers of the current question, taken from its min and max.
     */
    private int firstIndex,
            lastIndex;
    /**
     * Lowest question offset navigate will move to; going back past it is clamped here.
     */
    private int minIndex = 0;
    /**
     * answerIds maps each display slot of the current question to an answer offset; questionIds is
     * the quiz's order, mapping each offset to a question id.
     */
    private Vector answerIds,
            questionIds;
    /**
     * Number of entries in the quiz order; reaching it ends the quiz in navigate.
     */
    private int questionCount;
    /**
     * Offset of the shown question within questionIds, not a question id; it is what gets saved to
     * the session as its question id.
     */
    private int currentIndex;
    private int canvasWidth, canvasHeight;
    /**
     * Text drawn in place of the question until dismissed by OK, left, right, fire or pound, or
     * cleared by up or down.
     */
    private String message;

    // Scrolling state
    private int scrollIndex = 0;
    /**
     * Wrapped title lines and, per choice slot, a vector of wrapped lines for the question being
     * painted.
     */
    private Vector questionLines,
            answerLines; // text wrapped to fit width
    /**
     * Layouts from layoutQuestion keyed by question offset, so each question is wrapped once and
     * the next one can be prepared ahead.
     */
    private Hashtable lineCache;

    // Commands used
    final private Command backCommand = new Command("Back", Command.BACK,
            1);
    final private Command helpCommand = new Command("Help", Command.SCREEN,
            1);
    /**
     * Shown only while a message is on screen, in place of Back and Help.
     */
    final private Command okCommand = new Command("OK", Command.OK,
            1);

    /**
     * Screen that was current when show ran, used as the return screen for the wake-up error
     * alert.
     */
    private Displayable screen;

    /**
     * Small font for the progress banner.
     */
    final private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Bold heading font for the question title and for messages.
     */
    final private static Font headingFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    final private static Font bodyFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Bold font for the selected choice; all choices are wrapped with it.
     */
    final private static Font answerFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Creates the canvas for the midlet's current session and quiz
     */
    public QuestionCanvas(QMAbstractMIDlet midlet)
    {
        int questionId;

        this.midlet = midlet;
        this.progress = midlet.getSession();
        this.quiz = midlet.getQuestionSet();
        this.answerStore = midlet.getAnswers();
        this.questionIds = quiz.getOrder();
        this.questionCount = questionIds.size();

        lineCache = new Hashtable(10);

        // The session's question id is a saved offset into the quiz order, since navigate stores
        // currentIndex there, so it becomes currentIndex and is then mapped to the real id.
        questionId = progress.getQuestionId();

        // Start from specified page or previous one
        // picks up on session, restores questions
        currentIndex = questionId;
        questionId = questionIdAt(questionId);
        question = quiz.getQuestion(questionId);

        // Restores any stored answer and opens the text dialog if the question takes text.
        refreshQuestion();
    }

    /**
     * Needed to put the canvas on screen: it remembers the return screen and makes this canvas its
     * own command listener.
     */
    public final void show()
    {
        // Remember the current screen for error alerts
        screen = midlet.getCurrentScreen();

        // Set up keys for this screen
        setCommandListener(this);
        midlet.showScreen(this);
    }

    protected final void paint(Graphics g)
    {
        int wrapWidth,
                itemIndent,
                maxChoiceWidth,
                margin;
        int lineHeight,
                answerBottom,
                topPos;

        // Text questions are edited in the midlet's dialog, so the canvas draws nothing for them.
        if (inputText != null)
        {
            return;
        }

        canvasWidth = getWidth();
        canvasHeight = getHeight();
        margin = 2;

        // wrapWidth is also the x of the three-pixel scroll bar, which sits in the right margin.
        wrapWidth = canvasWidth - 2 * margin; // leave right margin

        answerIds = question.getNumbers();
        // Choice text starts after the number column at x 10 plus one digit's width and a 5 pixel
        // gap; for example a 6 pixel digit gives an indent of 21.
        itemIndent = 10;

        // Leave gap between numbers and text
        itemIndent += bodyFont.charWidth('4') + 5;

        maxChoiceWidth = wrapWidth - itemIndent;

        // Lines are spaced two pixels closer than the answer font height.
        lineHeight = answerFont.getHeight() - 2;

        try
        {
            // Buffer question and title
            firstIndex = question.getMin();
            // lastIndex is set only here, while refreshQuestion also sets firstIndex when the
            // question changes.
            lastIndex = question.getMax();

            // Buffer current question
            Vector[] wrapped = layoutQuestion(currentIndex, wrapWidth,
                    maxChoiceWidth);
            questionLines = wrapped[0];
            answerLines = wrapped[1];

            g.setColor(0xffffff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0);

            // Keeps the selected choice from being scrolled off the top: selecting a choice above
            // the scroll point, or none (-1), moves the scroll point back to it, and -1 brings the
            // title back into view.
            if (selectedAnswer < scrollIndex)
            {
                scrollIndex = selectedAnswer;
            }

            // Show alert
            if (message != null)
            {
                g.setFont(headingFont);
                String msg = message;
                int msgLength = msg.length();
                // A non-empty message is wrapped to the width and drawn from the top with OK as
                // the only command; an empty one is dropped so the question is drawn instead in
                // the same pass.
                if (msg != null && msgLength > 0)
                {
                    Vector msgVector = wrapText(headingFont, wrapWidth, msg);
                    topPos = drawLines(g, 1, 0, lineHeight, msgVector);
                    addCommand(okCommand);
                    removeCommand(backCommand);
                    removeCommand(helpCommand);
                }
                else
                {
                    message = null;
                }
            }

            // Question view, with Back and Help in place of OK.
            if (message == null)
            {
                int n,
                        scoreInfo[],
                        points,
                        pointsAvailable,
                        bonusPoints;
                String bannerText;

                addCommand(backCommand);
                addCommand(helpCommand);
                removeCommand(okCommand);

                // n counts the choices, e.g. min 1 and max 4 give 4; it scales the scroll bar.
                n = 1 + lastIndex - firstIndex;
                // computeScore with the current offset returns points, points available and bonus
                // points for the banner; with nothing available yet the banner says First Question
                // instead of a score.
                scoreInfo = answerStore.computeScore(quiz, currentIndex);
                points = scoreInfo[0];
                pointsAvailable = scoreInfo[1];
                bonusPoints = scoreInfo[2];
                if (pointsAvailable > 0)
                {
                    bannerText = " Points " + bonusPoints + "  " + "Score "
                                      + points + "/" + pointsAvailable;
                }
                else
                {
                    bannerText = " Points " + bonusPoints + "  "
                                      + "First Question";

                }

                // Display number and score as progress indicator
                if (!quiz.hasFlag((byte) 2))
                {
                    // Unless the quiz has flag 2, the banner is prefixed with the 1-based
                    // position, e.g. offset 2 of 10 shows 3/10, and drawn in the small font with
                    // the choices starting below it.
                    bannerText = (currentIndex + 1) + "/" + questionCount
                                         + bannerText;

                    g.setFont(smallFont);
                    g.drawString(bannerText, 0, 0, Graphics.TOP
                                          | Graphics.LEFT);
                    topPos = smallFont.getHeight();
                }
                else
                {
                    topPos = 0;
                }

                // Draws the title and choices, and starts over with scrollIndex one higher
                // whenever the selected choice would run past the bottom, until it fits.
                boolean paging = true;
                while (paging)
                {
                    answerBottom = topPos;
                    paging = false;

                    // Draw the question title when not scrolled past it
                    if (scrollIndex == -1)
                    {
                        // The title is drawn only when scrollIndex is -1; the first scroll step,
                        // to 0, hides it.
                        g.setFont(headingFont);
                        answerBottom = drawLines(g, 1, answerBottom,
                                lineHeight, questionLines);
                    }

                    // Choices numbered below scrollIndex are skipped, so after scrolling the first
                    // drawn choice sits at the top of the area.
                    for (int i = firstIndex; i <= lastIndex; i++)
                    {
                        g.setFont(bodyFont);
                        if (i >= scrollIndex)
                        {
                            // answerLines is indexed by slot, that is the choice number minus
                            // firstIndex.
                            Vector lines = (Vector) answerLines
                                                  .elementAt(i - firstIndex);

                            if (selectedAnswer == i)
                            {
                                // Show answer lines against highlighted
                                // background
                                g.setColor(0xCCCCFF);

                                // The number is drawn in light blue beside a black tick; drawTick
                                // leaves the colour set to black.
                                g.setFont(answerFont);
                                g.drawString("" + i, 10,
                                        answerBottom,
                                        Graphics.TOP | Graphics.LEFT);
                                // Draw a tick mark for selected answer
                                TickIcon.drawTick(g,
                                        margin, answerBottom);
                                // This will be new selected line
                                int selectedBottom = answerBottom
                                        + lines.size() * lineHeight;
                                // selectedBottom is where the choice's wrapped lines end; the blue
                                // bar covers them from the indent up to the scroll bar, and the
                                // text is then drawn in white over it.
                                g.setColor(0x0000ff);
                                g.fillRect(itemIndent - 2, answerBottom
                                                                   + 2,
                                        wrapWidth - itemIndent + 1,
                                        selectedBottom - answerBottom + 1);

                                g.setColor(0xffffff);
                                // Draw lines past visible range to clear if
                                // overflowing
                                if (selectedBottom > canvasHeight)
                                {
                                    // Scrolls one step, wipes everything below the banner and
                                    // leaves the for loop so the while loop draws again; with
                                    // choices numbered from 1, going -1 to 0 hides the title, 0 to
                                    // 1 changes nothing and 1 to 2 hides choice 1.
                                    scrollIndex++;
                                    // Redraw question with new index
                                    paging = true;
                                    g.setColor(0xffffff);
                                    g.fillRect(0, topPos, canvasWidth, canvasHeight
                                            - topPos);
                                    break;
                                }
                            }
                            else
                            {
                                // Unselected choices get a black number and are drawn in bodyFont,
                                // which is set at the top of each pass.
                                g.setColor(0);
                                g.drawString("" + i, 10, answerBottom,
                                        Graphics.TOP | Graphics.LEFT);
                            }

                            // Text goes in the current colour: white on the bar for the selected
                            // choice, black otherwise.
                            answerBottom = drawLines(g, itemIndent,
                                    answerBottom, lineHeight, lines);
                        }
                    }
                }

                // Draw a scroll marker
                g.setGrayScale(128);
                // The scroll track runs in the right margin from 5 pixels below the banner to 5
                // above the bottom.
                int trackT = topPos + 5,
                        trackB = canvasHeight - 5,
                        barPos = trackT;
                // Draw scroll bar
                g.fillRect(wrapWidth, trackT, 3, trackB - trackT);
                // 1-based slot of the selection, or 0 when none, so with no selection the marker
                // rests at the top of the track.
                int itemPosition = 1 + selectedAnswer - firstIndex;
                if (itemPosition < 1)
                {
                    itemPosition = 0;
                }

                // Marker centre, e.g. track 20 to 155, 4 choices, second selected: 20 + 10 + (115
                // * 2) / 4 = 87, so the 21 pixel marker spans 77 to 97; with one choice it stays
                // at trackT.
                if (n > 1)
                {
                    barPos += 10
                                      + ((trackB - 20 - trackT) * itemPosition)
                                      / (n);
                }
                g.setColor(0x0000ff);
                g.fillRect(wrapWidth, barPos - 10, 3, 10 + 10
                                      + 1);
                // White one-pixel lines just above and below the marker set it off from the grey
                // track.
                g.setColor(0xffffff);
                // White lines at top and bottom of scroll position marker
                g.drawLine(wrapWidth, barPos - 10
                                      - 1, wrapWidth + 3 - 1, barPos
                                      - 10
                                      - 1);
                g.drawLine(wrapWidth, barPos + 10
                                      + 1, wrapWidth + 3 - 1, barPos
                                      + 10
                                      + 1);

                // Cache next question buffer
                if (currentIndex + 1 < questionIds.size())
                {
                    // Wraps the next question in order ahead of time so it is cached before the
                    // user moves on; routing may still jump elsewhere.
                    layoutQuestion(currentIndex + 1, wrapWidth, maxChoiceWidth);
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure while painting is printed and alerted, and the canvas returns to the
            // main menu.
            t.printStackTrace();
            midlet.showAlert(AlertType.ERROR,
                             "QAS paint got, " + t);
            exit();
        }
    }

    /**
     * Breaks a question into vectors of strings, cached by offset.
     */
    private Vector[] layoutQuestion(int questionOffset, int wrapWidth,
                                    int itemWidth)
    {
        Vector[] cachedQuestion = null;

        // Keyed by offset in the quiz order, not question id; entries are never removed, so a
        // layout keeps the widths of its first wrap.
        Integer key = new Integer(questionOffset);
        cachedQuestion = (Vector[]) lineCache.get(key);

        if (cachedQuestion == null)
        {
            Vector answers,
                    titleLines;
            Question q;
            int i;
            int lastIndex,
                    firstIndex;
            String reference;

            q = quiz.getQuestion(questionIdAt(questionOffset));

            // For choice questions get the answer offsets
            // This is needed to handle questions where min > 0
            answers = q.getNumbers();
            // These are the laid-out question's own bounds, kept apart from the fields since this
            // may be the next question rather than the current one.
            firstIndex = q.getMin();
            lastIndex = q.getMax();

            reference = q.getTitle();

            // Wrap the question title
            titleLines = wrapText(headingFont, wrapWidth, reference);
            Vector choiceLines = new Vector();
            // Slot i shows choice answers[i] + min, the same mapping navigate uses to turn a
            // selected slot into the stored alternative; e.g. min 1 and answers [2, 0, 1] put
            // choice 3 in slot 0.
            for (i = 0; i <= lastIndex - firstIndex; i++)
            {
                // Choices are taken in the order given by the answer offsets
                reference = q.getChoice(((Integer) answers.elementAt(i))
                                       .intValue() + firstIndex);

                choiceLines.addElement(wrapText(answerFont, itemWidth, reference));
            }

            // Element 0 holds the title lines, element 1 a vector with one vector of lines per
            // slot.
            cachedQuestion = new Vector[] {
                             titleLines, choiceLines};
            lineCache.put(key, cachedQuestion);
        }
        return cachedQuestion;
    }

    /**
     * Turns an offset in the quiz order into a question id.
     */
    private int questionIdAt(int offset)
    {
        return ((Integer) questionIds.elementAt(offset)).intValue();
    }

    /**
     * Turns a display slot into an answer offset of the question whose numbers were last put in
     * answerIds.
     */
    private int answerIdAt(int offset)
    {
        return ((Integer) answerIds.elementAt(offset)).intValue();
    }

    /**
     * Greedy word wrap: a line grows a character at a time and, once its measured width exceeds
     * maxWidth, breaks after the last space or before the overflowing character if there was none;
     * a line broken at a space keeps that space. E.g. "ab cd" with room for four characters gives
     * "ab " and "cd".
     */
    private static Vector wrapText(Font f, int maxWidth, String text)
    {
        Vector parts = new Vector();
        int start,
                end,
                lineWidth,
                split,
                length;
        char c;
        length = text.length();
        end = 0;
        start = 0;
        split = -1;
        while (end < length)
        {
            c = text.charAt(end++);

            if (c == ' ')
            {
                // Spaces at the start of a line are dropped by moving start past them.
                if (end == start + 1)
                {
                    start++;
                    continue;
                }
                // split is the index of the latest space on this line.
                split = end - 1;
            }

            lineWidth = f.substringWidth(text, start, end - start);
            if (lineWidth > maxWidth)
            {
                // Flow to next line
                if (split == -1)
                {
                    // With no space to break at, the line ends before the character that
                    // overflowed, which is read again for the next line.
                    end--;
                }
                else
                {
                    end = split + 1;
                }

                parts.addElement(text.substring(start, end));

                start = end;
                split = -1;
            }
        }

        // Whatever remains after the last break becomes the final line; empty or all-space text
        // gives no lines.
        if ((end - start) > 0)
        {
            parts.addElement(text.substring(start, end));
        }

        return parts;
    }

    /**
     * Draws each string as a line from yStart and returns the y just below the last one, or yStart
     * for no lines; callers chain the result as the next y.
     */
    private static int drawLines(Graphics g, int xStart, int yStart,
                                 int lineHeight, Vector line)
    {
        int i,
                yPos = yStart;
        for (i = 0; i < line.size(); i++)
        {
            g.drawString((String) line.elementAt(i), xStart, yPos,
                         Graphics.TOP | Graphics.LEFT);
            yPos += lineHeight;
        }

        return yPos;
    }

    protected final void keyPressed(int keyCode)
    {
        // The midlet sees every key first, and the raw key code is logged before it is mapped.
        midlet.keyPressed(keyCode);

        AnswerStream trail = midlet.getEventLog();
        trail.writeAnswer(keyCode);

        // TODO: move into MIDlet?
        // Map game actions of non-digit keys to the arrow codes below
        if (keyCode < '0'
                || keyCode > '9')
        {
            // Game actions of non-digit keys become the negative codes handled below; other
            // non-digit keys keep their code, and only pound is acted on.
            switch (getGameAction(keyCode))
            {
            case UP:
                keyCode = -1;
                break;
            case DOWN:
                keyCode = -2;
                break;
            case FIRE:
                keyCode = -5;
                break;
            case LEFT:
                keyCode = -3;
                break;
            case RIGHT:
                keyCode = -4;
                break;
            }
        }

        switch (keyCode)
        {
        // NEXT
        case -5: // FIRE
        case KEY_POUND: // #
        case -4: // RIGHT
            // Right, fire or pound first dismisses a shown message; otherwise the current
            // question's body is set as the message before moving on, so a non-empty body is shown
            // as a page before the next question.
            if (message != null)
            {
                message = null;
            }
            else
            {
                message = question.getBody();
                navigate(1);
            }
            break;

        // BACK
        case -3: // LEFT
            // Left works the same way but moves back.
            if (message != null)
            {
                message = null;
            }
            else
            {
                message = question.getBody();
                navigate(-1);
            }
            break;

        // DOWN
        case -2: // DOWN
            message = null;
            // Down steps through the choices: from none to firstIndex, on to lastIndex, then back
            // to none.
            if (selectedAnswer > -1
                    && selectedAnswer < lastIndex)
            {
                selectAnswer(selectedAnswer + 1);
            }
            else
            {
                if (selectedAnswer == lastIndex)
                {
                    // Allow selection of no answer
                    selectAnswer(-1);
                }
                else
                {
                    selectAnswer(firstIndex);
                }
            }
            break;

        // UP
        case -1: // UP
            message = null;
            // Up cycles the other way: from none to lastIndex, down to firstIndex, then to none.
            if (selectedAnswer > firstIndex)
            {
                selectAnswer(selectedAnswer - 1);
            }
            else
            {
                if (selectedAnswer == firstIndex)
                {
                    // Allow selection of no answer
                    selectAnswer(-1);
                }
                else
                {
                    selectAnswer(lastIndex);
                }
            }
            break;

        // A digit selects that choice number and moves on at once, but only inside the question's
        // range; e.g. with choices 1 to 4, keys 0 and 5 do nothing.
        case '0':
            if (selectAnswer(0))
            {
                navigate(1);
            }
            break;
        case '1':
            if (selectAnswer(1))
            {
                navigate(1);
            }
            break;
        case '2':
            if (selectAnswer(2))
            {
                navigate(1);
            }
            break;
        case '3':
            if (selectAnswer(3))
            {
                navigate(1);
            }
            break;
        case '4':
            if (selectAnswer(4))
            {
                navigate(1);
            }
            break;
        case '5':
            if (selectAnswer(5))
            {
                navigate(1);
            }
            break;
        case '6':
            if (selectAnswer(6))
            {
                navigate(1);
            }
            break;
        case '7':
            if (selectAnswer(7))
            {
                navigate(1);
            }
            break;
        case '8':
            if (selectAnswer(8))
            {
                navigate(1);
            }
            break;
        case '9':
            if (selectAnswer(9))
            {
                navigate(1);
            }
            break;

        default:
            break;
        }

        // Repaint after any key
        repaint();
    }

    /**
     * Detaches this canvas as command listener before handing back to the main menu.
     */
    private void exit()
    {
        setCommandListener(null);
        midlet.showMainMenu();
    }

    public final void commandAction(Command cmd, Displayable screen)
    {
        AnswerStream trail = midlet.getEventLog();
        // Each command's type is logged as a flag before it is handled.
        trail.writeFlag(cmd.getCommandType());

        if (cmd == backCommand)
        {
            exit();
        }
        else if (cmd == helpCommand)
        {
            // Help shows the question body, or key instructions when the body is null or empty,
            // until dismissed.
            String buffer = question.getBody();
            if (buffer == null || buffer.length() == 0)
            {
                buffer
                = "Enter the answer using the numbers on the keypad"
                  + " or use the joystick/arrows up/down to scroll,"
                  + " or right to go to the next question.";
            }
            midlet.showAlert(AlertType.INFO, buffer,
                             Alert.FOREVER);
        }
        else if (cmd == okCommand)
        {
            // OK only clears the message and repaints the question.
            message = null;
            repaint();
        }

    }

    /**
     * Select answer if key input in range
     */
    private boolean selectAnswer(int answer)
    {
        // -1 is always accepted and clears the selection; any other number outside firstIndex to
        // lastIndex is refused and leaves the selection unchanged.
        boolean valid = true;

        if (answer != -1)
        {
            if (answer < firstIndex)
            {
                valid = false;
            }
            else if (answer > lastIndex)
            {
                valid = false;
            }
        }

        if (valid)
        {
            selectedAnswer = answer;
        }

        return valid;
    }

    /**
     * Move into and out of question, handling answer selection
     */
    private void navigate(int direction)
    {
        int nextQuestion;

        // Establish which question follows
        int questionId = questionIdAt(currentIndex);

        // nextQuestion stays at currentIndex unless a case below moves it, in which case the same
        // question is reloaded.
        nextQuestion = currentIndex;

        // Get last question
        if (inputText != null
                && inputText.length() > 0)
        {
            // Allow multi-text response, this is not validated
            answerStore.setAnswer(questionId, inputText);
            // A non-empty typed answer is stored as text and moves one step in either direction.
            nextQuestion = currentIndex + direction;
        }
        else if (selectedAnswer != -1)
        {
            // Record choice response
            // Find Whether any relevant message
            String response;
            int alternative,
                    correct;

            // Maps the selected slot back to the choice number, e.g. firstIndex 1, answers [2, 0,
            // 1] and selection 1 store 2 + 1 = 3.
            alternative = answerIdAt(selectedAnswer - firstIndex) + firstIndex;
            answerStore.setAnswer(questionId, new Integer(
                    alternative));

            // With flag 128 and a non-empty body, a choice that scores 0 sets the body as the
            // message shown next.
            if (question.hasFlag(128) &&
                    (response = question.getBody()).length() > 0)
            {
                correct = question.getScore(alternative);
                if (correct == 0)
                {
                    message = response;
                }
            }

            if (direction == 1)
            {
                // Find next question
                nextQuestion = -1;
                String label;

                // Find branch points for this answer
                label = question.getRoute(answerIdAt(
                                       selectedAnswer - firstIndex)
                                          + firstIndex);
                // A route label on the chosen alternative jumps to the offset findRange gives for
                // it; with no label, or -1 from findRange, the next offset in order follows.
                if (label != null)
                {
                    nextQuestion = quiz.findRange(label);
                }

                // If not route, get question after using title, indexed
                if (nextQuestion == -1)
                {
                    nextQuestion = currentIndex + 1;
                }
            }

            if (direction == -1)
            {
                nextQuestion = currentIndex - 1;
            }
        }
        else // No answer selected
        {
            // If a flag is set to allow them to skip question
            // then move on, otherwise do nothing unless moving backwards

            if (direction == 1)
            {
                // With nothing selected, moving forward happens only when the question has flag 1;
                // moving back always steps one back.
                if (question.hasFlag(1))
                {
                    nextQuestion = currentIndex + 1;
                }
            }
            else
            {
                nextQuestion = currentIndex - 1;
            }
        }

        // Past the last question the midlet's onDialogClosed decides: false leaves to the main
        // menu, true stays on the current question; either way nothing below runs.
        if (nextQuestion >= questionCount)
        {
            boolean tryAgain;
            tryAgain = midlet.onDialogClosed(this, null, null);
            if (!tryAgain)
            {
                exit();
            }
            return;
        }

        // Going back from the first question stays at minIndex, e.g. offset 0 and left give -1,
        // clamped to 0.
        if (nextQuestion < minIndex)
        {
            // Clamp to the first question
            nextQuestion = minIndex;
        }
        else
        {
            // See if this is skippable
            Question candidate = quiz.getQuestion(questionIdAt(nextQuestion));
            // Going back onto a question without flag 1 is refused by stepping forward again, e.g.
            // from offset 5 to 4 and back to 5, so the current question is reloaded.
            if (direction == -1 &&
                    !candidate.hasFlag(1))
            {
                // Step over this question
                nextQuestion++;
            }
        }

        // Otherwise create next question
        currentIndex = nextQuestion;
        questionId = questionIdAt(nextQuestion);
        question = quiz.getQuestion(questionId);

        // The offset, not the question id, is saved to the session, which the constructor reads to
        // resume.
        progress.setQuestionId(currentIndex);

        try
        {
            // A positive deadline asks the midlet to pause until that time; a failure is alerted
            // over the remembered screen and the move still completes.
            long wakeTime = question.getDeadline();
            if (wakeTime > 0)
            {
                midlet.pauseUntil(wakeTime);
            }
        }
        catch (Exception connex)
        {
            midlet.showAlert(AlertType.ERROR,
                             "  Failed to register wakeup call  "
                             + connex, Alert.FOREVER,
                             screen);
        }
        refreshQuestion();
    }

    private void refreshQuestion()
    {
        // Initialise state
        scrollIndex = 0;
        // Selection, scroll and text state start fresh for each question before any stored answer
        // is restored.
        inputText = null;
        selectedAnswer = -1;
        // The stored answer is mapped back through this question's offsets, not the last drawn.
        answerIds = question.getNumbers();
        firstIndex = question.getMin();

        String answerStr;
        // The stored answer for the current question id is read through its string form.
        answerStr = answerStore.getAnswer(questionIdAt(
                                                  currentIndex)).toString();

        // Restore existing answer if any
        if (question.hasFlag(8))
        {
            // Show as row of characters in textbox
            inputText = answerStr;

            // Flag 8 marks a text question; inputText being non-null from here on switches paint
            // off and opens the dialog below.
            if (inputText == null)
            {
                inputText = "";
            }
        }
        else // Numeric choice or check box based
        {
            try
            {
                // Inverts the slot mapping: the stored choice minus firstIndex is looked up among
                // the answer offsets, e.g. firstIndex 1, answers [2, 0, 1] and stored 3 give slot
                // 0 and selection 1; an empty answer gives -1.
                selectedAnswer = answerStr == null
                                 ? -1
                                 : answerStr.length() == 0
                                 ? -1
                                 : firstIndex + answerIds.indexOf(
                                         new Integer(Integer.parseInt(answerStr)
                                         - firstIndex));
                // Set highlighted question
                scrollIndex = -1;
            }
            catch (Exception e)
            {
                // An unparsable stored answer leaves no selection.
                selectedAnswer = -1;
            }
        }

        if (inputText != null)
        {
            // The text dialog is titled by the question, takes up to 255 characters and offers
            // Back; submitInput receives its items.
            TextField item = new TextField(question
                                        .getTitle(), inputText,
                                        255, TextField.ANY);

            midlet.showCustomDialog(new Item[] {item},
                                    new Command[] {backCommand});
        }
    }

    /**
     * Take the text response and move to the next question
     */
    public final void submitInput(Item[] items)
    {
        // The first item is taken as the text field opened in refreshQuestion; an empty string
        // falls through to the no-selection rules in navigate.
        inputText = ((TextField) items[0]).getString();
        navigate(1);
        repaint();
    }
}

/*
 * Walks a packed int stream of variable-length event entries held in GameEngine, either to render
 * one entry as display text or to delete it in place. Each entry is a two-int header (a number
 * shown in the description, then a type code) followed by a payload. The payload length depends on
 * the type and, for type 0x1000, on a sub-id, so entry N can only be found by parsing every entry
 * before it. Description text is assembled in GameScreen.textBuffer from GameEngine.labels and
 * GameEngine.messages rows, then published to GameEngine.helpText and the render state fields.
 * Removal shifts the tail of the stream and the actionFlags entries down over the deleted entry,
 * then shrinks the stored length and count.
 */
package MILE;

final class BattleEngine {
  static int eventFlags = 0;

  /**
   * Returns true once entry targetIndex has been described (operation 0) or removed (operation 1),
   * and false for an out-of-range index or any other operation value. With another operation value
   * the walk still reaches the target, clears textBuffer and writes its header line, but stores
   * nothing and ends by returning false. The type checks are separate ifs, but each compares with
   * a different constant, so at most one payload branch runs per entry. A type matching none of
   * them skips no payload, so the next entry is taken to start right after its header.
   */
  static boolean describeOrRemove(int targetIndex, int operation) {
    boolean describe = operation == 0 ? true : false;
    boolean remove = operation == 1 ? true : false;
    // entryPos is the read cursor into the stream, and prevPos keeps the start of the current
    // entry so removal knows where the deleted span begins. The other locals are scratch slots
    // that several branches reuse for different fields.
    int entryPos = 0, prevPos = 0, type, score, subScore, smallScore, eventID, battleQuestData, itemID, bonus;
    // data and valids alias the GameEngine arrays, so the in-place copies during removal change the
    // shared state directly.
    int[] data = GameEngine.eventLog;
    boolean[] valids = GameEngine.actionFlags;

    // checks index range
    if(targetIndex < 0 || targetIndex >= GameEngine.listCount)
      return false;

    // Entries before the target are visited only to advance entryPos past them; entry i begins
    // where entry i-1's payload ended.
    for(int i = 0; i < GameEngine.listCount; i++) {
      // prevPos is captured before the header is consumed, so after the payload branches the range
      // prevPos..entryPos spans exactly this entry.
      prevPos = entryPos;
      // The header line is written before the type branches, so every description starts with
      // labels[84][0], a space, the entry's first int and a newline; a first int of 42 gives that
      // label, " 42" and a line break. Clearing the buffer here discards any earlier text.
      if(i == targetIndex) {
        GameScreen.textBuffer.setLength(0);
        score = data[entryPos + 0];
        GameScreen.textBuffer.append(GameEngine.labels[84][0]);
        GameScreen.textBuffer.append(' ');
        GameScreen.textBuffer.append(score);
        GameScreen.textBuffer.append('\n');
      }

      // event-type
      type = data[entryPos + 1];
      // Consumes the two header ints; every branch below reads its payload from entryPos onward.
      entryPos += 2;

      // Four-int payload: a labels row, a column in that row, a column of labels[146], and a flag
      // that picks the messages[54] row when it is 1 and messages[100] otherwise.
      if(type == 0x40000) {
        if(i == targetIndex && describe) {
          eventID = data[entryPos];
          score = data[entryPos + 1];
          itemID = data[entryPos + 2];
          subScore = data[entryPos + 3];
          GameScreen.textBuffer.append(GameEngine.messages[99][0]);
          GameScreen.textBuffer.append(":\n");
          GameScreen.textBuffer.append(GameEngine.labels[eventID][score]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[146][itemID]);

          GameScreen.textBuffer.append('\n');
          appendWithSeparator(
            subScore == 1 ? GameEngine.messages[54] :
            GameEngine.messages[100],
            '\n'
          );
        }
        // The skip happens for every entry of this type, not only the target, so the cursor stays
        // aligned whether or not text is produced.
        entryPos += 4;
      }
      // Four-int payload read as two pairs. Each pair is a column of labels[57] plus a second
      // value offset by 77 into the same row, and the pairs are joined by labels[130][2] and
      // closed by messages[10][0]. Types 0x2, 0x4, 0x4000, 0x8000, 0x10, 0x10000, 0x20000, 0x100,
      // 0x80, 0x200 and 0x200000 use the same pair layout.
      if(type == 0x20) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos + 2]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 3]]);

          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[10][0]);
        }
        entryPos += 4;
      }
      // Same four-int layout as 0x20, but finished with the messages[118] row and '!'.
      if(type == 0x2) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos + 2]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 3]]);

          GameScreen.textBuffer.append(' ');
          appendWithSeparator(GameEngine.messages[118], '\n');

          GameScreen.textBuffer.append('!');
        }
        entryPos += 4;
      }

      // Seven-int payload: a flag mask at offset 0, two bonus values at offsets 1 and 2, and two
      // pairs at offsets 3-4 and 5-6. Each bonus is printed as "+n" under its pair's name: offset
      // 1 under the first pair and offset 2 under the second.
      if(type == 0x10) {
        if(i == targetIndex && describe) {
          smallScore = data[entryPos];
          bonus = data[entryPos + 1];
          score = data[entryPos + 2];
          itemID = data[entryPos + 3];
          subScore = 77 + data[entryPos + 4];
          eventID = data[entryPos + 5];
          battleQuestData = 77 + data[entryPos + 6];

          // A zero or negative bonus is displayed as 20, so a stored -1 prints ": +20". Only the
          // displayed value changes; the stream is untouched.
          if(score <= 0) score = 20;
          if(bonus <= 0) bonus = 20;

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[57][eventID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][battleQuestData]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][4]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[119][0]);
          GameScreen.textBuffer.append('!');
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(bonus);
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][eventID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][battleQuestData]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(score);

          // The mask's low two bits annotate the first pair and bits 2-3 annotate the second.
          // Within each pair the lower bit picks the messages[58] prefix over messages[60], but
          // the higher bit still adds the messages[60][1] line. Mask 6 gives messages[60][0] with
          // the first pair plus the messages[60][1] line, then messages[58][0] with the second
          // pair and no extra line.
          if(smallScore != 0) {
            GameScreen.textBuffer.append('[');
            if((smallScore & 3) != 0) {
              if((smallScore & 1) != 0)
                GameScreen.textBuffer.append(GameEngine.messages[58][0]);
              else if((smallScore & 2) != 0)
                GameScreen.textBuffer.append(GameEngine.messages[60][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);

              if((smallScore & 2) != 0) {
                GameScreen.textBuffer.append('\n');
                GameScreen.textBuffer.append(GameEngine.messages[60][1]);
              }

              GameScreen.textBuffer.append('\n');
            }
            if((smallScore & 12) != 0) {
              if((smallScore & 4) != 0)
                GameScreen.textBuffer.append(GameEngine.messages[58][0]);
              else if((smallScore & 8) != 0)
                GameScreen.textBuffer.append(GameEngine.messages[60][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][eventID]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][battleQuestData]);

              if((smallScore & 8) != 0) {
                GameScreen.textBuffer.append('\n');
                GameScreen.textBuffer.append(GameEngine.messages[60][1]);
              }
            }
          }
        }
        // Seven ints are skipped for every 0x10 entry regardless of the target.
        entryPos += 7;
      }

      // Five-int payload: a flag mask at offset 0, then two pairs at offsets 1-2 and 3-4. Only
      // mask bits 2 and 8 add text. Any other nonzero mask, such as 1, still adds the '[' and the
      // trailing newline with nothing between them.
      if(type == 0x4) {
        if(i == targetIndex && describe) {
          eventID = data[entryPos + 0];
          smallScore = data[entryPos + 1];
          score = 77 + data[entryPos + 2];
          itemID = data[entryPos + 3];
          subScore = 77 + data[entryPos + 4];

          GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][4]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[120][0]);
          GameScreen.textBuffer.append('!');

          if(eventID != 0) {
            GameScreen.textBuffer.append('[');
            if((eventID & 2) != 0) {
              GameScreen.textBuffer.append(GameEngine.messages[60][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][score]);
            }

            if((eventID & 8) != 0) {
              GameScreen.textBuffer.append(GameEngine.messages[60][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
            }

            GameScreen.textBuffer.append('\n');
          }
        }
        entryPos += 5;
      }
      // Five-int payload in which offset 4 selects the wording. When it equals 7, the second pair
      // at offsets 2-3 is named between messages[4][0] and messages[5][0], followed by
      // messages[7][0]. Otherwise only the first pair is named, followed by messages[3][0] and
      // messages[5][0]. All five ints are skipped in both cases.
      if(type == 0x4000) {
        if(i == targetIndex && describe) {
          eventID = data[entryPos + 4];
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append(' ');

          if(eventID == 0x7) {
            GameScreen.textBuffer.append(GameEngine.messages[4][0]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos + 2]]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 3]]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.messages[5][0]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.messages[7][0]);
          }
          else {
            GameScreen.textBuffer.append(GameEngine.messages[3][0]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.messages[5][0]);
          }
        }
        entryPos += 5;
      }

      // Two-int payload holding a single pair, followed by messages[8][0].
      if(type == 0x8000) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[8][0]);
        }
        entryPos += 2;
      }

      // Six-int payload: two pairs at offsets 0-3, then two bonus values at offsets 4 and 5, each
      // shown as "+n" after its pair. As in the 0x10 branch, values of zero or below are shown as
      // 20.
      if(type == 0x10000) {
        if(i == targetIndex && describe) {
          subScore = data[entryPos];
          score = 77 + data[entryPos + 1];
          itemID = data[entryPos + 2];
          smallScore = 77 + data[entryPos + 3];
          eventID = data[entryPos + 4];
          battleQuestData = data[entryPos + 5];
          if(eventID <= 0) eventID = 20;
          if(battleQuestData <= 0) battleQuestData = 20;
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[9][0]);
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(eventID);
          GameScreen.textBuffer.append('\n');
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(battleQuestData);
        }
        entryPos += 6;
      }
      // Same six-int layout and default of 20 as 0x10000. Here the two pairs are first joined by
      // labels[130][2] and followed by messages[11][0] and '['.
      if(type == 0x20000) {
        if(i == targetIndex && describe) {
          subScore = data[entryPos];
          score = 77 + data[entryPos + 1];
          itemID = data[entryPos + 2];
          smallScore = 77 + data[entryPos + 3];
          eventID = data[entryPos + 4];
          battleQuestData = data[entryPos + 5];
          if(eventID <= 0) eventID = 20;
          if(battleQuestData <= 0) battleQuestData = 20;
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[11][0]);
          GameScreen.textBuffer.append('[');

          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(eventID);
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(battleQuestData);
        }
        entryPos += 6;
      }
      // Two-int payload: one pair shown in parentheses between the two columns of messages[139].
      // 0x80 does the same with messages[140], and 0x200 with the whole messages[74] row.
      if(type == 0x100) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.messages[139][0]);
          GameScreen.textBuffer.append(" (");
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append("). ");
          GameScreen.textBuffer.append(GameEngine.messages[139][1]);

        }
        entryPos += 2;
      }
      if(type == 0x80) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.messages[140][0]);
          GameScreen.textBuffer.append(" (");
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append("). ");
          GameScreen.textBuffer.append(GameEngine.messages[140][1]);
        }
        entryPos += 2;
      }
      if(type == 0x200) {
        if(i == targetIndex && describe) {
          appendWithSeparator(GameEngine.messages[74], '\n');
          GameScreen.textBuffer.append(" (");
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append("). ");
        }
        entryPos += 2;
      }
      // One-int payload used twice: as a column of messages[46] and as an index into
      // GameEngine.goalRewards.
      if(type == 0x80000) {
        if(i == targetIndex && describe) {
          subScore = eventID = data[entryPos];
          GameScreen.textBuffer.append(GameEngine.messages[45][0]);
          GameScreen.textBuffer.append('\n');
          GameScreen.textBuffer.append(GameEngine.messages[46][subScore]);
          GameScreen.textBuffer.append('\n');
          GameScreen.textBuffer.append(GameEngine.messages[47][0]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.goalRewards[eventID]);
          GameScreen.textBuffer.append('!');
        }
        entryPos++;
      }
      // Three-int payload: one pair, then a value offset by 184 that selects a whole labels row
      // joined with spaces; a stored 2 selects labels[186].
      if(type == 0x200000) {
        if(i == targetIndex && describe) {
          score = data[entryPos];
          itemID = 77 + data[entryPos + 1];
          subScore = 184 + data[entryPos + 2];

          GameScreen.textBuffer.append(GameEngine.labels[183][0]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');

          appendWithSeparator(GameEngine.labels[subScore], ' ');
        }
        entryPos += 3;
      }
      // One-int payload naming a messageLayouts row. Column 3 of that row is the messages row shown, so
      // the text comes from messageLayouts rather than from the stream.
      if(type == 0x800) {
        if(i == targetIndex && describe) {
          subScore = data[entryPos];
          score = GameEngine.messageLayouts[subScore][3];
          appendWithSeparator(GameEngine.messages[score], '\n');
        }
        entryPos++;
      }
      // For every 0x1000 entry, not only the target, the sub-id is read and mapped through
      // iconIds to a messages row, because the sub-id decides how many ints to skip.
      // Sub-id 0x11 takes 3 ints, 0x2 takes 4, 0x19 and 0x1c take 2, and all others, including
      // 0x1a, take 1. Describing a sub-id marks GameEngine.cellFlagsB for it; walking past it does
      // not.
      if(type == 0x1000) {
        eventID = data[entryPos];
        score = GameEngine.iconIds[eventID];
        // Shows the row from iconIds, then the pair at offsets 1-2, then the row that
        // follows it (score + 1).
        if(eventID == 0x11) {
          if(i == targetIndex && describe) {
            appendWithSeparator(GameEngine.messages[score], '\n');
            GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos + 1]]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 2]]);
            GameScreen.textBuffer.append(". ");
            score++;
            appendWithSeparator(GameEngine.messages[score], '\n');
            GameEngine.cellFlagsB[eventID] = true;
          }
          entryPos += 3;
        }
        else if(eventID == 0x2) {
          if(i == targetIndex && describe) {
            boolean cancelled = data[entryPos + 1] == 1 ? true : false;
            appendWithSeparator(GameEngine.messages[score], '\n');
            if(cancelled) {
              subScore = data[entryPos + 2];
              smallScore = 77 + data[entryPos + 3];
              GameScreen.textBuffer.append('\n');
              GameScreen.textBuffer.append(GameEngine.messages[186][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
            }
            GameEngine.cellFlagsB[eventID] = true;
          }
          entryPos += 4;
        }
        else if(eventID == 0x1a) {
          if(i == targetIndex && describe) {
            subScore = GameEngine.unitStats[0][31];
            itemID = 77 + GameEngine.unitStats[0][32];

            smallScore = GameEngine.unitStats[1][31];
            battleQuestData = 77 + GameEngine.unitStats[1][32];

            appendWithSeparator(GameEngine.messages[177], '\n');
            GameScreen.textBuffer.append('\n');
            GameScreen.textBuffer.append(GameEngine.messages[72][0]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
            GameScreen.textBuffer.append(' ');

            GameScreen.textBuffer.append(GameEngine.labels[130][2]);
            GameScreen.textBuffer.append(' ');

            GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][battleQuestData]);
            GameScreen.textBuffer.append(' ');

            GameScreen.textBuffer.append(GameEngine.messages[72][1]);
            GameScreen.textBuffer.append('\n');
            GameScreen.textBuffer.append(GameEngine.messages[72][2]);
            GameEngine.cellFlagsB[eventID] = true;
          }
          entryPos++;
        }
        else if(eventID == 0x19) {
          if(i == targetIndex && describe) {
            GameScreen.textBuffer.append(GameEngine.messages[score][0]);
            GameScreen.textBuffer.append('\n');
            GameScreen.textBuffer.append(GameEngine.messages[1][data[entryPos + 1]]);
            GameScreen.textBuffer.append('[');
            GameScreen.textBuffer.append(GameEngine.messages[score][1]);

            GameEngine.cellFlagsB[eventID] = true;
          }
          entryPos += 2;
        }
        else if(eventID == 0x1c) {
          if(i == targetIndex && describe) {
            GameScreen.textBuffer.append(GameEngine.messages[score][0]);
            GameScreen.textBuffer.append('[');
            GameScreen.textBuffer.append(GameEngine.messages[score][1]);
            GameScreen.textBuffer.append('\n');

            GameScreen.textBuffer.append(GameEngine.messages[1][data[entryPos + 1]]);
            GameScreen.textBuffer.append('[');
            GameScreen.textBuffer.append(GameEngine.messages[score][2]);

            GameEngine.cellFlagsB[eventID] = true;
          }
          entryPos += 2;
        }
        else {
          if(i == targetIndex && describe) {
            appendWithSeparator(GameEngine.messages[score], '\n');
            GameEngine.cellFlagsB[eventID] = true;
          }
          entryPos++;
        }
      }
      // One-int payload giving a messages row directly.
      if(type == 0x2000) {
        if(i == targetIndex && describe) {
          subScore = data[entryPos];
          appendWithSeparator(GameEngine.messages[subScore], '\n');
        }
        entryPos++;
      }
      // Reached only after the payload branches, so entryPos already points at the next entry,
      // which the removal copy relies on.
      if(i == targetIndex) {
        if(describe) {
          // Dropping the old string before toString builds the new one leaves it collectable by
          // the System.gc request that follows.
          GameEngine.helpText[3][0] = null;
          GameEngine.helpText[3][0] = GameScreen.textBuffer.toString();
          System.gc();
          GameEngine.helpPending = false;
          resetTextLayout();

          // Publishes the result as render state 3, together with the entry index and its type
          // code.
          GameEngine.pendingLanguage = 3;
          GameEngine.listIndex = targetIndex;
          GameEngine.awardTimer = type;
          return true;
        }
        if(remove) {
          // remove event and valid entry
          System.arraycopy(data, entryPos, data, prevPos, GameEngine.eventCount - entryPos);

          // The flags shift only when a later entry exists; for the last entry, the count
          // decrement alone drops it.
          if(i < GameEngine.listCount - 1)
            System.arraycopy(valids, i + 1, valids, i, GameEngine.listCount - i - 1);

          // prevPos - entryPos is minus the entry's size, including its two header ints.
          GameEngine.eventCount += (prevPos - entryPos);
          GameEngine.listCount--;
          return true;
        }
      }
    }

    // Reached only when the target was passed with neither operation selected.
    return false;
  }

  /**
   * Sets every row reference of the table to null and requests a collection; the table array keeps
   * its length. Always returns null, including when table is null.
   */
  private static String[][] clearTable(String[][] table) {
    if(table != null) {
      for(int i = 0; i < table.length; i++)
        table[i] = null;
      System.gc();
    }
    return null;
  }
}

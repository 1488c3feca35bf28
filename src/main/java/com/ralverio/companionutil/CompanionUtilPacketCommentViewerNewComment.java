package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketCommentViewerNewComment extends
        CompanionUtilPacket {
    public String iconUrl = null;
    public String userName = null;
    public String comment = null;
    public long postTime;
    public int commentNo;
    public String speechComment = null;
    public int option;

    /**
     * Accepts 2440 to 5120 bytes with ID 44. Fixed fields fill the first 2440 bytes; the rest, up
     * to the declared length, is the speech comment. For example, 3000 bytes give a 560-byte
     * speech field, and exactly 2440 gives "".
     */
    public CompanionUtilPacketCommentViewerNewComment(ByteBuffer buffer)
            throws CompanionUtilPacketCreateException {

        super.byteBuffer = buffer;
        super.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        super.checkPacketBasic();
        super.checkPacketMinSize(2440);
        super.checkPacketMaxSize(5120);
        // The text fields are contiguous: 8 + 1024 = 0x408, + 552 = 0x630, + 840 = 0x978, followed
        // by postTime (8 bytes), commentNo at 0x980 and option at 0x984, ending at 2440.
        super.checkPacketId(44);

        // option
        option = buffer.getInt(0x0984);

        // icon_url
        iconUrl = getStringFromByteBuffer(0x08,
                1024);

        // user_name
        userName = getStringFromByteBuffer(0x0408,
                552);

        // comment
        comment = getStringFromByteBuffer(0x0630,
                840);

        // postTime
        postTime = buffer.getLong(0x0978);

        // CommentNo
        commentNo = buffer.getInt(0x0980);

        // speechComment
        speechComment = (length() > 2440) ? getStringFromByteBuffer(
                2440, length()
                        - 2440)
                : "";

        // Entire data use only speechComment field, so keep only the header
        ByteBuffer SpeachComment = ByteBuffer
                .allocate(8);
        SpeachComment.order(ByteOrder.LITTLE_ENDIAN);

        // totallength and commandID
        SpeachComment.putInt(buffer.getInt(0x00));
        SpeachComment.putInt(buffer.getInt(0x04));
        // After parsing, the packet keeps only an 8-byte header copy. length() and getID() still
        // work, but getByte() returns just those 8 bytes.
        super.byteBuffer = SpeachComment;
    }

    @Override
    public String toString() {

        return new StringBuffer()
                .append("mOption[" + option + "],")
                .append("IconUrl[" + iconUrl + "],")
                .append("UserName[" + userName + "],")
                .append("Comment[" + comment + "],")
                .append("PostTime[" + postTime + "],")
                .append("CommentNo[" + commentNo + "],")
                .append("SpeechComment[" + speechComment + "]")
                .toString();

    }
}

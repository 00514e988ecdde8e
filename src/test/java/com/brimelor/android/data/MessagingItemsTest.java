/*
 * Feeds hand-written JSON objects to each messaging item's populate method and checks that a field
 * is set only from a key the object itself holds. A key that appears only nested, inside a string
 * value, or within another key's text leaves the field at its default. The defaults seen here are
 * -1 for ids, 0 for the unread count, and null for strings, with a JSON null string also ending up
 * as null. The second test checks that a conversation with no messages can be sorted alongside one
 * that has messages.
 */
package com.brimelor.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The messaging items read the keys their JSON object has, whatever its values say. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingItemsTest {

    @Test
    public void itemsReadOnlyTheKeysTheObjectHas() throws Exception {
        // "id" only inside "uniqueid", which is null.
        MessageItem message = new MessageItem();
        message.populate(new JSONObject("{\"body\":\"hi\",\"delegateFromId\":2,\"read\":true,"
                + "\"timeSent\":\"2027-03-29T09:12:00Z\",\"uniqueid\":null}"));
        // The only id sits inside uniqueid, which is JSON null, so the message keeps -1 and
        // uniqueId stays null.
        assertEquals(-1, message.id);
        assertEquals("hi", message.body);
        assertEquals(2, message.senderId);
        assertTrue(message.read);
        assertNotNull(message.date);
        assertNull(message.uniqueId);

        // No "id" of its own, only in its messages.
        ConversationItem conversation = new ConversationItem();
        conversation.populate(new JSONObject("{\"delegates\":[1,2],\"messages\":[{\"id\":6,\"body\":\"x\"}]}"));
        // The nested message's id 6 is read into that message, while the conversation itself keeps
        // -1.
        assertEquals(-1, conversation.id);
        assertArrayEquals(new int[] { 1, 2 }, conversation.delegates);
        assertEquals(6, conversation.getMessage()[0].id);

        // "unread" only in the body.
        ConversationOverviewItem overview = new ConversationOverviewItem();
        overview.populate(new JSONObject("{\"conversationId\":3,\"body\":\"unread?\","
                + "\"timeSent\":\"2027-03-29T09:12:00Z\",\"delegateIds\":[1,2]}"));
        // totalUnread stays 0, because the word appears only inside the body text.
        assertEquals(0, overview.totalUnread);
        assertEquals("unread?", overview.latestMessageBody);
        assertArrayEquals(new int[] { 1, 2 }, overview.delegateIds);

        // "country" only in the sort key; a null company stays null.
        DelegatesItem delegate = new DelegatesItem();
        delegate.populate(new JSONObject("{\"id\":5,\"name\":\"Kim\",\"company\":null,\"sortOrder\":\"country Kim\"}"));
        assertEquals("country Kim", delegate.sortOrder);
        // country stays null although the sort key contains the word, and the JSON null company
        // stays null.
        assertNull(delegate.country);
        assertNull(delegate.company);
    }

    @Test
    public void aConversationWithoutMessagesSortsWithTheOthers() throws Exception {
        ConversationItem held = new ConversationItem();
        held.populate(new JSONObject("{\"id\":1,\"messages\":[{\"id\":6,\"timeSent\":\"2027-03-29T09:12:00Z\"}]}"));
        ConversationItem empty = new ConversationItem();
        empty.populate(new JSONObject("{\"id\":2,\"messages\":[]}"));
        List<ConversationItem> all = new ArrayList<>(List.of(held, empty));
        // Sorting must complete with the empty conversation in the list. Only the size is checked
        // afterwards, not the order.
        Collections.sort(all);
        assertEquals(2, all.size());
    }
}

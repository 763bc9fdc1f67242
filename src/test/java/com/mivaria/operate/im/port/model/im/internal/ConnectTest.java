/*
 * Round-trips packets through Connect's static write and read methods on in-memory streams, and
 * checks that a length field below the header size and a cut body each raise IOException.
 */
package com.mivaria.operate.im.port.model.im.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The socket framing: int32 length (6 + body), u8 opcode, u8 flags, int32 sqn, body.
 */
public class ConnectTest {

    @Test
    public void framesRoundTripBackToBack() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Flags 0x81 is above 127 and sqn 70000 is above 65535, so the round trip checks that
        // flags are read unsigned and that all four sqn bytes are used.
        Connect.writePacket(out, 48, 0x81, 70000, new byte[]{1, 2, 3});
        Connect.writePacket(out, 4, 0, 0, new byte[0]);
        byte[] bytes = out.toByteArray();
        // The length field is big-endian and counts the 6 header bytes plus the 3-byte body, so
        // its lowest byte, bytes[3], is 9.
        assertEquals(9, bytes[3]);

        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        Connect.Packet push = Connect.readPacket(in);
        Connect.Packet heartbeat = Connect.readPacket(in);
        assertEquals(48, push.opcode);
        assertEquals(0x81, push.flags);
        assertEquals(70000, push.sqn);
        assertArrayEquals(new byte[]{1, 2, 3}, push.body);
        assertEquals(4, heartbeat.opcode);
        assertEquals(0, heartbeat.body.length);
    }

    @Test
    public void aShortOrCutFrameIsAnError() throws IOException {
        try {
            // Length 5 is below the 6 header bytes.
            Connect.readPacket(new ByteArrayInputStream(new byte[]{0, 0, 0, 5, 48, 0, 0, 0, 0}));
            fail("a length below the header size must be refused");
        } catch (IOException expected) {
        }
        try {
            // Length 8 asks for a 2-byte body after the header, but only one byte, 7, follows the
            // sqn bytes.
            Connect.readPacket(new ByteArrayInputStream(new byte[]{0, 0, 0, 8, 48, 0, 0, 0, 0, 1, 7}));
            fail("a cut body must be refused");
        } catch (EOFException expected) {
        }
    }
}

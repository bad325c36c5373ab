/*
 * Holds one user session's index, id, client IP and time. It is built either from plain values or
 * from an encoded byte array, and getEncoded writes the fields in the order the byte-array
 * constructor reads them back: the three strings, then the time. The byte form is what the token
 * manager hex-decodes from the server's session reply.
 */
package com.renmeno.eam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 사용자 세션의 정보
 *
 */
public class SessionInfo implements Serializable
{
    public SessionInfo(String sessionIdx, String sessionId, long time,
       String clientIp)
    {
        this.sessionIndex = sessionIdx;
        this.sessionId = sessionId;
        this.time = time;
        this.clientIp = clientIp;
    }

    public SessionInfo(byte encoded[])
        throws IOException
    {
        if (encoded == null)
            throw new IOException(Common.format(1200057, null));

        ByteArrayInputStream bis = new ByteArrayInputStream(encoded);

        sessionIndex = Common.getString(bis);
        sessionId = Common.getString(bis);
        clientIp = Common.getString(bis);

        byte t[] = new byte[8];

        // After the three strings, exactly the 8 time bytes must remain; any trailing or missing
        // bytes make the input invalid.
        if (bis.available() != 8)
            throw new IOException(Common.format(1200058, null));

        bis.read(t, 0, 8);
        time = Common.toLong(t, 0);
    }

    public byte[] getEncoded()
    {
        try
        {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            // This write order must match the constructor's read order.
            Common.toBytes(sessionIndex, bao);
            Common.toBytes(sessionId, bao);
            Common.toBytes(clientIp, bao);
            Common.toBytes(time, bao);

            return bao.toByteArray();
        }
        catch (IOException ex)
        {
            System.out.println("[TMAXEAM]" +
               Common.format(1000000, new Object[] { Common.toString(ex) }));

            // Returns null on a write failure; passing that null to the byte-array constructor
            // raises an IOException.
            return null;
        }
    }

    public String sessionIndex;
    public String sessionId;
    public long time;
    public String clientIp;
}

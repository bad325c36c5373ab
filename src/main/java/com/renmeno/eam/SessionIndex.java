package com.renmeno.eam;

/**
 * 서버 ID와 서버별로 증가하는 index로 세션 인덱스를 만든다.
 */
public class SessionIndex
{
    /**
     * Combines a server id with a per-server counter that starts at 0.
     */
    private long serverId;
    private long index;

    public SessionIndex(long serverId)
    {
        this.serverId = serverId;
        index = 0;
    }

    /**
     * cluster인 경우 +2, 아닌 경우 +1을 해줌.
     */
    public void next(boolean clustering)
    {
        if (clustering)
        {
            index +=2;
        }
        else
        {
            index += 1;
        }
    }

    /**
     * Session Index 수동 설정을 위한 함수
     */
    public void setSessionIndex(long index)
    {
        this.index = index;
    }

    /**
     * 현재 Session Index를 리턴해줌.
     *
     */
    public long getSessionIndex()
    {
        return index;
    }

    /**
     * 현재의 serverId와 index를 String으로 리턴해줌.
     */
    public String encoding()
    {
        // A '-' between them, so that serverId 12 with index 3 ("12-3") and serverId 1 with index 23 ("1-23") differ.
        return String.valueOf(serverId) + "-" + String.valueOf(index);
    }

}

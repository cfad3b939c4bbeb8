/*
 * Checked exception for persistence failures, identified by an integer cause code such as the
 * duplicate playlist or duplicate download item constants.
 */
package com.elmetia.kab.database;

public class PersistentException extends Exception
{
    private static final long serialVersionUID = 2379603831904881138L;
    
    public static final int DUPLICATE_PLAYLIST = 100;
    public static final int DUPLICATE_DOWNLOAD_ITEM = 200;
    
    private int causeCode;
    
    /**
     * Kept in its own field and not passed to the superclass, so getCause() returns null and
     * callers must use getException().
     */
    private Exception exception;
    
    public PersistentException(int p_causeCode)
    {
        this(p_causeCode, null);
    }
    
    public PersistentException(int p_causeCode, Exception p_exception)
    {
        causeCode = p_causeCode;
        exception = p_exception;
    }
    
    public int getCauseCode()
    {
        return causeCode;
    }
    
    public void setCauseCode(int p_causeCode)
    {
        causeCode = p_causeCode;
    }
    
    public Exception getException()
    {
        return exception;
    }
    
    public void setException(Exception p_exception)
    {
        exception = p_exception;
    }
}

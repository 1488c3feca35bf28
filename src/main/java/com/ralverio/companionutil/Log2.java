/*
 * Process-wide logger that prints to standard output only the messages whose level is at or above
 * the threshold.
 */
package com.ralverio.companionutil;

/**
 * ログ表示ヘルパクラス。<br>
 * 
 */
public final class Log2 {

    public static final Log2 instance = new Log2();
    // 出力する最小のログレベル(初期値255)
    public int level = 255;

    /**
     * シングルトンインスタンスの取得<br>
     * @return Log2のシングルトンインスタンス
     */
    public static Log2 getInstance()
    {
        return instance;
    }

    /**
     * levelが現在のレベルを満たす場合にログを出力。<br>
     * @param level
     * @param message
     */
    public final void log( int level, String message )
    {
        // With the default threshold of 255, log(3, "x") prints nothing; only level 255 and above
        // pass.
        if( this.level <= level ) {
            System.out.println( message );
        }
    }

    /**
     * logレベルのチェック<br>
     * 引数に関わらず、現在のレベルが2以下かどうかを返す。<br>
     * 
     */
    public final boolean isLoggable( int logLevel )
    {
        boolean result = ( this.level <= 2 );
        return result;
    }
}

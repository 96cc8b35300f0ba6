/*
 * Closes an input or output stream and ignores a null stream. An IOException from close is logged
 * under the IOUtil tag instead of being thrown.
 */
package util2;

import app.account.SecurityUtilsKt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IoUtils
{
    public static void closeInputQuietly(InputStream is){
        try{
            if(is != null){
                is.close();
            }
        } catch (IOException e){
            SecurityUtilsKt.logError("IOUtil","closeSecure IOException");
        }
    }
    public static void closeOutputQuietly(OutputStream os){
        try{
            if(os != null){
                os.close();
            }
        } catch (IOException e){
            SecurityUtilsKt.logError("IOUtil","closeSecure IOException");
        }
    }
}

/*
 * Hands out buffers from Netty's shared unpooled allocator, and releases them with null input and
 * release failures ignored.
 */
package cn.solderix.sdk.device.protocol.base.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.UnpooledByteBufAllocator;

public class ByteBufUtils {

    public static ByteBuf getDefaultByteBuf(){
        return UnpooledByteBufAllocator.DEFAULT.buffer();
    }

    public static void release(ByteBuf byteBuf){
        if(byteBuf==null){
            return;
        }
        // Any exception from release, such as an already-freed buffer, is swallowed.
        try {
            byteBuf.release();
        }catch (Exception ex){}
    }
  
}

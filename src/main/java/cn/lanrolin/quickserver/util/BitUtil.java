/*
 * Converts between bytes and int arrays holding one 0 or 1 per bit, most significant bit first. It
 * also reads and writes multi-bit unsigned fields inside such arrays. Frame parsing can expand
 * bytes with getBitBytes, read fields with getBitValue, fill fields with setBitValue, and pack the
 * result back with bits2Bytes.
 */
package cn.lanrolin.quickserver.util;

/**
 * 比特位工具类
 * */
public class BitUtil {
    /**
     * 将字节转化为比特数组
     * */
    public static int[] getBitByte(byte b){
        int[] bits = new int[8];
        for(int i=0;i<8;++i){
            // The mask walks from the high bit to the low bit, so 0x41 becomes [0,1,0,0,0,0,0,1];
            // a negative byte's sign extension does not affect bits 0 to 7.
            int n = 1<<(7-i);
            int result = (b&n);
            bits[i] = result==n?1:0;
        }
        return bits;
    }

    /**
     * 将字节数组转化为比特数组
     * */
    public static int[] getBitBytes(byte[] bytes){
        int[] bits = new int[bytes.length*8];
        for(int i=0;i<bytes.length;++i){
            int[] aBits = getBitByte(bytes[i]);
            // Each byte fills its own 8-slot block at offset i*8, keeping byte order.
            System.arraycopy(aBits, 0, bits, i*8, aBits.length);
        }
        return bits;
    }

    /**
     * 获取比特位置处的数值,范围为start->end(含)
     * 以左边最高位下标0开始,range范围为[0,size)
     * */
    public static int getBitValue(int[] bits, int startIndex, int endIndex){
        if(startIndex<0||endIndex<0){
            throw new IllegalArgumentException("startIndex和endIndex必须大于0!");
        }
        if(startIndex>endIndex){
            throw new IllegalArgumentException("startIndex必须小于等于end!");
        }
        if(startIndex==endIndex){
            return bits[startIndex];
        }
        int v = 0;
        int length = endIndex-startIndex;
        for(int i=startIndex;i<=endIndex;++i){
            // The bit at startIndex lands in the highest position, e.g. bits [1,0,1] with start 0
            // and end 2 gives (1<<2)|(0<<1)|(1<<0) = 5.
            v = v|(bits[i]<<(length-(i-startIndex)));
        }
        if(v>(1<<(length+1))){
            StringBuilder builder = new StringBuilder();
            for(int b:bits){
                builder.append(b);
            }
            throw new IllegalArgumentException("数据解析失败!当前计算值:"+v+",当前数组:"+builder.toString()+",开始索引:"+startIndex+",结束索引:"+endIndex);
        }
        return v;
    }

    /**
     * 比特数组转化为字节数组
     * 该数组比特位必须为8的倍数
     * */
    public static byte[] bits2Bytes(int[] bits){
        if(bits.length%8!=0){
            throw new IllegalArgumentException("bit数组的长度必须为8的倍数!");
        }
        byte[] bytes = new byte[bits.length/8];
        for(int i=0;i<bytes.length;++i){
            byte b = 0;
            for(int j=0;j<8;++j){
                if(bits[i*8+j]==1){
                    // Masking b with 0xFF before the OR keeps the byte's bits unsigned; the cast
                    // then stores the high bit as a negative byte when set.
                    b = (byte)((b&0xFF)|(1<<(7-j)));
                }
            }
            bytes[i] = b;
        }
        return bytes;
    }

    /**
     * 设置比特数组中某位置的数值
     * */
    public static void setBitValue(int[] bits, int startIndex,int endIndex,int value){
        if(startIndex<0||endIndex<0){
            throw new IllegalArgumentException("startIndex和endIndex必须大于0!startIndex:"+startIndex+",endIndex:"+endIndex);
        }
        if(startIndex>endIndex){
            throw new IllegalArgumentException("startIndex必须小于等于end!startIndex:"+startIndex+",endIndex:"+endIndex);
        }
        // A field of n bits holds values below 2^n, e.g. indices 3..5 give maxValue 8, so value 8
        // is rejected.
        int maxValue = 1<<(endIndex-startIndex+1);
        if(value>=maxValue){
            throw new IllegalArgumentException("value值必须小于指定位数长度!当前value值:"+value+",允许的最大值:"+maxValue);
        }
        //如果startIndex==endIndex,直接赋值即可
        if(startIndex==endIndex){
            bits[startIndex] = value;
        }
        //通过位运算，获取当前数组的每一位数值
        int length = endIndex-startIndex;
        for(int i=startIndex;i<=endIndex;++i){
            // a isolates the one bit of value that maps to position i, most significant first,
            // e.g. value 5 over indices 2..4 sets positions 2 and 4.
            int a = (value&(1<<(length-(i-startIndex))));
            if(a==0){
                continue;
            }
            bits[i] = (a&(a-1))==0?1:0;
        }
    }
}

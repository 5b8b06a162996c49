/*
 * Promotes a JsonReader's pending name token to the matching value token, so that a property name
 * can be read as a value. A JsonTreeReader does this through its own o(). For any other reader the
 * method rewrites the peeked-token field i directly, first computing it when it is still 0. It
 * throws IllegalStateException for any other token, with a message built from the four strings in
 * z.
 */
package com.google.gson.jpush.b;

import com.google.gson.jpush.internal.JsonReaderInternalAccess;
import com.google.gson.jpush.internal.a.JsonTreeReader;

/**
 * 将已窥视的名称令牌提升为对应的值令牌
 *
 */
final class b extends JsonReaderInternalAccess {
    
	/**
	 * Four message pieces, filled once by the static block and joined with reader details in the
	 * exception thrown by promoteNameToValue.
	 */
	private final static String[] z;
	static{
		z = new String[4];
		int messageIndex = -1;
		int index = -1;
		String o = "";
		// Each pass transforms o, stores it in the next slot of z and resets o. The pass with
		// messageIndex 3 stores its result and leaves the outer loop, so exactly four slots are
		// written.
		tag_outloop:
		while(true){
			messageIndex++;
			char[] tempArray = o.toCharArray();
			int time = tempArray.length;
			int pointer = 0;
			// 长度为1时先解码首字符, 之后每解码一个字符再检查一次边界
			boolean isLoop = false;
			if(time == 1){
				isLoop = true;
			}
			while(true){
				if(!isLoop){
					if(time<=pointer){
						break;
					}
					isLoop = true;
				}else{
					// The key depends on the position modulo 5, so positions 0 and 5 share a key.
					switch(pointer%5){
					case 0:
						tempArray[pointer] = (char)(tempArray[pointer]^110);
						break;
					case 1:
						tempArray[pointer] = (char)(tempArray[pointer]^83);
						break;
					case 2:
						tempArray[pointer] = (char)(tempArray[pointer]^97);
						break;
					case 3:
						tempArray[pointer] = (char)(tempArray[pointer]^76);
						break;
					default:
						tempArray[pointer] = (char)(tempArray[pointer]^115);
						break;
					}
					pointer++;
					isLoop = false;
				}
			}
			o = new String(tempArray).intern();
			switch(messageIndex){
			case 0:
				z[++index] = o;
				o = "";
				break;
			case 1:
				z[++index] = o;
				o = "";
				break;
			case 2:
				z[++index] = o;
				o = "";
				break;
			default:
				z[++index] = o;
				break tag_outloop;
			}	
		}
	}
    
    @Override
    public final void promoteNameToValue(JsonReader jsonReader) {
        // The stream-token rewrite below does not apply to a tree reader, so the method returns
        // after delegating.
        if (jsonReader instanceof JsonTreeReader) {
            ((JsonTreeReader) jsonReader).o();
            return;
        }
		// The value 0 means no token has been peeked yet, so access$1100 fills it before the
		// comparison.
		int p = jsonReader.i;
        if (p == 0) {
            p = JsonReader.access$1100(jsonReader);
        }

        // 名称令牌 13/12/14 分别提升为值令牌 9/8/10
        if (p == 13) {
            jsonReader.i = 9;
        } else if (p == 12) {
            jsonReader.i = 8;
        } else {
            if (p != 14) {
                throw new IllegalStateException(z[2] + jsonReader.f() + z[1] + JsonReader.access$1200(jsonReader) + z[0] + jsonReader.u()+ z[3] + jsonReader.q());
            }
            jsonReader.i = 10;
        }
    }
}

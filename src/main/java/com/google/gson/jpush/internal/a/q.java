/*
 * Builds reflection-based type adapters for object types. create gets an ObjectConstructor for the
 * type and collects bound fields from the class and each superclass up to Object, then hands both
 * to adapter s. A field is kept when the Excluder allows either serializing or deserializing it.
 * Each kept field is registered through an r instance under its naming-strategy name, or under its
 * SerializedName value and each alternate. Two bindings landing on the same name throw
 * IllegalArgumentException. access$900 resolves a field's adapter and prefers one built from a
 * JsonAdapter annotation.
 */
package com.google.gson.jpush.internal.a;

import com.google.gson.jpush.FieldNamingStrategy;
import com.google.gson.jpush.Gson;
import com.google.gson.jpush.TypeAdapter;
import com.google.gson.jpush.TypeAdapterFactory;
import com.google.gson.jpush.a.TypeToken;
import com.google.gson.jpush.annotations.JsonAdapter;
import com.google.gson.jpush.annotations.SerializedName;
import com.google.gson.jpush.internal.$Gson$Types;
import com.google.gson.jpush.internal.ConstructorConstructor;
import com.google.gson.jpush.internal.Excluder;
import com.google.gson.jpush.internal.ObjectConstructor;
import com.google.gson.jpush.internal.Primitives;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class q implements TypeAdapterFactory {
	
    /**
     * Text placed between the declared type and the conflicting field in the duplicate-name
     * exception message.
     */
    private final static String z;
    
    static{
        // Each character is XORed with one of five keys, chosen by its index modulo 5.
        char[] tempArray = "".toCharArray();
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
                switch(pointer%5){
                case 0:
                    tempArray[pointer] = (char)(tempArray[pointer]^23);
                    break;
                case 1:
                    tempArray[pointer] = (char)(tempArray[pointer]^10);
                    break;
                case 2:
                    tempArray[pointer] = (char)(tempArray[pointer]^127);
                    break;
                case 3:
                    tempArray[pointer] = (char)(tempArray[pointer]^40);
                    break;
                default:
                    tempArray[pointer] = (char)(tempArray[pointer]^86);
                    break;
                }
                pointer++;
                isLoop = false;
            }
        }
        
        z = new String(tempArray).intern();
    }
	
	
    /**
     * Used only for fields without a SerializedName annotation.
     */
    private final FieldNamingStrategy b_3;
    /**
     * Package-visible, so access$900 can pass it to the JsonAdapter factory.
     */
    final ConstructorConstructor a_3;
    /**
     * Consulted per field and per direction by a(Field, boolean).
     */
    private final Excluder c;

    public q(ConstructorConstructor constructorConstructor,
									FieldNamingStrategy fieldNamingPolicy,
									Excluder excluder) {
		
		this.a_3 = constructorConstructor;
		this.b_3 = fieldNamingPolicy;
		this.c = excluder;
    }

    // 字段带有JsonAdapter注解且能得到适配器时优先使用它, 否则从Gson中获取
    static TypeAdapter access$900(q factory, Gson gson, Field field, TypeToken fieldType) {
        JsonAdapter annotation = field.getAnnotation(JsonAdapter.class);
        TypeAdapter adapter;
        if (annotation != null) {
            adapter = JsonAdapterAnnotationTypeAdapterFactory.a(factory.a_3, gson, fieldType, annotation);
            // A null result from the annotation factory falls through to the Gson lookup instead
            // of being returned.
            if (adapter != null) {
                return adapter;
            }
        }
        adapter = gson.a(fieldType);
        return adapter;
    }

    /**
     * 获取Field上的别名值和别名数组
     * @return 别名值和别名数组集合
     */
    private List<String> a(Field f) {
	    FieldNamingStrategy fieldNamingPolicy = this.b_3;
	    SerializedName annotation = f.getAnnotation(SerializedName.class);
	    
	    List<String> fieldNames = new LinkedList<String>();

	    // Index 0 always holds the primary name, and callers serialize only under that entry.
	    // Alternates follow in annotation order.
	    if (annotation == null) {
	    	
	    	fieldNames.add(fieldNamingPolicy.a(f));
	    	
	    } else {
	    	
	      fieldNames.add(annotation.a());
	      for (String alternate : annotation.b()) {
	    	  
	        fieldNames.add(alternate);
	      }
	    }
	    return fieldNames;
    }

    /**
     * 获取TypeToken所表示引用类型的类属性
     * @return 类属性集合
     */
    private Map<String, BoundField> a(Gson context, TypeToken<?> type, Class<?> raw) {
	    Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
	    // An interface has no declared instance fields to bind, so the result is an empty map.
	    if (raw.isInterface()) return result;
	
	    Type declaredType = type.b();
	    // After each class, type and raw move to the resolved generic superclass. Subclass fields
	    // are therefore inserted before inherited ones, and the LinkedHashMap keeps that order.
	    while (raw != Object.class) {
	      Field[] fields = raw.getDeclaredFields();
	      for (Field field : fields) {
	        boolean serialize = a(field, true);
	        boolean deserialize = a(field, false);
	        if (!serialize && !deserialize) {
	          continue;
	        }
	        field.setAccessible(true);
	        // The current type and raw class are passed so that the field's generic type is
	        // resolved in the context of this level of the hierarchy.
	        Type fieldType = $Gson$Types.a(type.b(), raw, field.getGenericType());
	        List<String> fieldNames = a(field);
	        BoundField previous = null;
	        for (int i = 0, size = fieldNames.size(); i < size; ++i) {
	        	
	          String name = fieldNames.get(i);
	          if (i != 0) serialize = false; // only serialize the default name
	          
	          TypeToken<?> typeToken = TypeToken.a(fieldType);
	          boolean isPrimitive = Primitives.a(typeToken.a());
	          
	          BoundField boundField = new r(this, 
	        		  										name, 
	        		  										serialize, 
	        		  										deserialize, 
	        		  										context, 
	        		  										field, 
	        		  										typeToken, 
	        		  										isPrimitive);
	          
	          // put returns any binding this name displaced, and only the first one is kept.
	          // Example: fields a and b both map to "id". Binding b displaces a, so previous
	          // becomes a's binding and the exception ends with its g. A field whose alternate
	          // repeats its own primary name is caught the same way.
	          BoundField replaced = result.put(name, boundField);
	          if (previous == null) previous = replaced;
	        }
	        if (previous != null) {
	          throw new IllegalArgumentException(declaredType + z +previous.g);// 注明key值有冲突的类型
	        }
	      }
	      type = TypeToken.a($Gson$Types.a(type.b(), raw, raw.getGenericSuperclass()));
	      raw = type.a();
	    }
	    return result;
    }

    private boolean a(Field f, boolean serialize) {
       // Both the field's declared class and the field itself must pass the Excluder for the given
       // direction.
       return !c.a(f.getType(), serialize) && !c.a(f, serialize);
    }

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
    	
		Class<? super T> raw = type.a();

		if (!Object.class.isAssignableFrom(raw)) {
	      return null; // it's a primitive!
	    }
		
		// Building the field map can throw on a name conflict, so create fails rather than
		// returning an adapter.
		ObjectConstructor<T> constructor = a_3.a(type);
		return new s<T>(constructor, a(gson, type, raw), (byte) 0);
    }
}

/*
 * Captures a generic Type at run time and keeps its canonical form, its erasure as a Class, and a
 * hash computed once at construction. The protected constructor reads the type argument from an
 * anonymous subclass, while the package-private one, reached through of and ofType, takes a Type
 * directly.
 */
package typetoken;

import com.google.gson.internal.$Gson$Types;
import preconditions.Preconditions;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {
    final Type rawType;
    final Class<? super T> rawClass;
    final int hash;

    /**
     * Call it as new TypeToken<List<String>>(){}, so that the generic superclass of the anonymous
     * subclass supplies List<String>.
     */
    protected TypeToken(){

        rawType = extractTypeArgument(this.getClass());
        rawClass = (Class<? super T>) $Gson$Types.getRawType(rawType);
        hash = rawType.hashCode();
    }



    TypeToken(Type type){

        rawType = $Gson$Types.canonicalize(Preconditions.checkNotNull(type));
        rawClass = (Class<? super T>) $Gson$Types.getRawType(rawType);
        hash = rawType.hashCode();
    }

    public static <T> TypeToken<T> of(Class<T> type){
        return new TypeToken<T>(type);
    }

    public static TypeToken<?> ofType(Type type) {
        return new TypeToken<Object>(type);
    }

    static Type extractTypeArgument(Class<?> subClass) {

        Type superClass = subClass.getGenericSuperclass();
        //如果父类没有实际类型参数，抛异常
        if (superClass instanceof Class)
            throw new RuntimeException("Missing type parameter.");
        //获取实际类型参数，返回第一个
        Type type = $Gson$Types.canonicalize(((ParameterizedType) superClass)
                .getActualTypeArguments()[0]);
        return type;
    }

    public final  Class<? super T>  getRawType(){
        return rawClass;
    }

    public final Type getType(){
        return rawType;
    }

    @Override
    public final boolean equals(Object o) {

        // Field rawType holds the full Type, so a token from TypeToken.of(List.class) and one for
        // List<String> are not equal.
        return (o instanceof TypeToken)
                && $Gson$Types.equals(rawType, ((TypeToken<?>) o).rawType);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(rawType);
    }
}

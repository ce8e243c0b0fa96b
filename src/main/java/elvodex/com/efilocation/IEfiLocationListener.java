/*
 * Callback that receives either a result of type T or an EfiLocationException.
 */
package elvodex.com.efilocation;

public interface IEfiLocationListener<T> {

    public void onSuccess(T object);
    public void onError(EfiLocationException exception);

}

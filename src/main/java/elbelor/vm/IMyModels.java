package elbelor.vm;

import java.util.List;

/**
 * 전역적으로 사용되어야하는 리스트를 관리해야하는 클래스의 최상위 인터페이스
 * <p>
 * 컬렉션(리스트) 작업에 대한 공통 제공
 * <p>
 * @param <T> 관리되어야 하는 클래스 타입
 */
public interface IMyModels<T> {
	/**
	 * Entries are addressed by a String key.
	 */
	public T get(String key);
	
	public void del(String key);
	
	public List<T> getAll();
	
	public void setAll(List<T> ObservableList);
	
	public void add(T m);
	
	public void delAll();
	
	public int size();
}

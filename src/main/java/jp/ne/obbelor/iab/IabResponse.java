/*
 * Callback that decides whether a backend reply counts as handled.
 */
package jp.ne.obbelor.iab;

public interface IabResponse {

	// レスポンスコードと受信データを受け取り、処理が完了した場合はtrueを返す
	public boolean response(int responseCode, String received) throws Exception;
	
}

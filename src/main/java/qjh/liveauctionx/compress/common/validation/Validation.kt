package qjh.liveauctionx.compress.common.validation

/**
 * 验证器接口
 *
 */
interface Validation<T> {
    /**
     * 验证obj
     */
    fun validate(obj: T)
}

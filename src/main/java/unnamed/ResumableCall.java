package unnamed;

import java.io.FileOutputStream;

// 继承 ContinuationFrame，用于 suspend 调用的续体（continuation）。
// 协程恢复执行时通过此类实例接收恢复结果。
public final class ResumableCall extends ContinuationFrame {
    // 恢复时存储传入的结果值。
    // 由 invokeSuspend 赋值。
    public Object result;

    // 存储状态机的标签位。
    public int labelBits;

    // 创建此续体的外部类实例（owner）。
    public final FileWriteTask owner;

    /**
     * These streams hold state for the owner's write across a suspension. This class only stores
     * them.
     */
    public FileOutputStream primaryStream;

    public FileOutputStream secondaryStream;

    public ResumableCall(FileWriteTask owner, ContinuationFrame completion) {
        super(completion);
        this.owner = owner;
    }

    // 恢复挂起的协程。
    // 将结果保存到 this.result 字段，将 labelBits 的最高位置位，
    // 并使用此续体重新调用外部方法。
    @Override
    public final Object invokeSuspend(Object result) {
        // The result must be stored before re-entering write, which reads it from this frame.
        this.result = result;
        labelBits |= 0x80000000;
        // 再次调用 owner.write(null, this)，
        // 进入状态机继续执行。
        return owner.write(null, this);
    }
}

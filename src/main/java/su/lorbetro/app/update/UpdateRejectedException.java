package su.lorbetro.app.update;

// Обновление отклонено одной из проверок при обнаружении, скачивании или
// установке.
final class UpdateRejectedException extends Exception {
    /**
     * The reason is logged and becomes the rejection reason.
     */
    UpdateRejectedException(String reason) {
        super(reason);
    }
}

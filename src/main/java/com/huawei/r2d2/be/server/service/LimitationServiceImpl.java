package com.huawei.r2d2.be.server.service;

import com.huawei.r2d2.be.server.dto.LimitationParam;
import com.huawei.r2d2.be.server.dto.Result;
import com.huawei.r2d2.be.server.dto.ThorUserDetails;
import com.huawei.r2d2.be.server.dto.hprof.LimitationDto;
import com.huawei.r2d2.be.server.entity.Limitation;
import com.huawei.r2d2.be.server.repository.LimitationRepository;
import com.huawei.r2d2.be.server.util.LimitationValidUtil;
import com.huawei.r2d2.be.server.util.Translator;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LimitationServiceImpl implements LimitationService {
    @Autowired
    private LimitationRepository limitationRepository;

    /**
     * Obtain the limits on the number of Jvm stacks, heaps, and analysis records of the current user.
     *
     * @param user Current logged-in user information
     * @return Obtains the limit on the number of Jvm stacks, heap, and analysis records of the current
     * user.
     */
    @Override
    public Result<?> findByOwner(ThorUserDetails user) {
        List<Limitation> limitations = limitationRepository.findByThorUserId(user.getId());
        List<LimitationDto> limitationDtoList = LimitationValidUtil.limitationPropertyCopy(limitations);
        // Defaults are applied with a null type and even when rows exist. findByOwnerIdAndType
        // instead passes the type and only applies defaults when nothing is stored.
        LimitationValidUtil.processDefaultLimitationValue(limitationDtoList, null);
        return Result.success(limitationDtoList);
    }

    /**
     * Create a resource limit.
     *
     * @param user Current logged-in user information
     * @param param Resource Limit API Request Parameters
     * @return Operation response content.
     */
    @Override
    public Result<?> createLimitation(ThorUserDetails user, LimitationParam param) {
        // The type is validated before the value, so a bad type always reports the type error
        // first.
        if(! LimitationValidUtil.validLimitationType(param)) {
            return Result.failure(Translator.toLocale("limitation.type.error"));
        }
        if (!LimitationValidUtil.validLimitationValue(param)) {
            return Result.failure(Translator.toLocale("limitation.value.error.area"));
        }

        List<Limitation> limitationList = limitationRepository.findByThorUserIdAndLimitationType(user.getId(),
            param.getLimitationType());
        // At most one limitation per user and type is created; a second create for the same type
        // returns "limitation.created".
        if (CollectionUtils.isEmpty(limitationList)) {
            Limitation limitation = Limitation.builder()
                .thorUserId(user.getId())
                .limitationType(param.getLimitationType())
                .limitationTimes(param.getLimitationTimes())
                .limitationRecords(param.getLimitationRecords())
                .build();
            limitationRepository.save(limitation);
            return Result.success();
        }
        return Result.failure(Translator.toLocale("limitation.created"));
    }

    /**
     * Obtain the number of Jvm stacks, heap, and analysis records of the specific type.
     *
     * @param user Current logged-in user information
     * @param limitationType Limitation type
     * @return Resource limits.
     */
    @Override
    public Result<?> findByOwnerIdAndType(ThorUserDetails user, String limitationType) {
        List<Limitation> limitationList = limitationRepository.findByThorUserIdAndLimitationType(user.getId(),
            limitationType);
        List<LimitationDto> limitationDtoList = LimitationValidUtil.limitationPropertyCopy(limitationList);
        if (limitationDtoList.size() == 0) {
            LimitationValidUtil.processDefaultLimitationValue(limitationDtoList, limitationType);
        }
        // When nothing is stored and no default is added, the data is Optional.empty() rather than
        // an empty list.
        return Result.success(limitationDtoList.size() == 0 ? Optional.empty() : limitationDtoList);
    }

    /**
     * Modify resource limit information: type, times, and record.
     *
     * @param user Current logged-in user information
     * @param param Resource Limit API Request Parameters
     * @return Operation response content.
     */
    @Override
    public Result<?> updateLimitation(ThorUserDetails user, LimitationParam param) {
        if(! LimitationValidUtil.validLimitationType(param)) {
            return Result.failure(Translator.toLocale("limitation.type.error"));
        }
        Optional<Limitation> limitation = limitationRepository.findById(param.getId());
        if (limitation.isEmpty()) {
            return Result.failure(Translator.toLocale("limitation.non-existent"));
        }
        // Missing times or records are filled from the stored row before validation, so a partial
        // update is validated on the merged values.
        if (param.getLimitationTimes() == null) {
            param.setLimitationTimes(limitation.get().getLimitationTimes());
        }
        if (param.getLimitationRecords() == null) {
            param.setLimitationRecords(limitation.get().getLimitationRecords());
        }
        if(! LimitationValidUtil.validLimitationValue(param)) {
            return Result.failure(Translator.toLocale("limitation.value.error.area"));
        }

        List<Limitation> limitationList = limitationRepository.findByThorUserIdAndLimitationType(user.getId(),
            param.getLimitationType());
        // Changing the type is refused if the user already has one of the target type. Keeping the
        // same type passes even though the list then contains this row.
        if (!limitationList.isEmpty() && !limitation.get().getLimitationType().equals(param.getLimitationType())) {
            return Result.failure(Translator.toLocale("limitation.created"));
        }
        // Ownership is checked after the type-conflict check. A row owned by someone else is
        // refused with "limitation.not.belong".
        if (!limitation.get().getThorUserId().equals(user.getId())) {
            return Result.failure(Translator.toLocale("limitation.not.belong"));
        }

        // Setting the id makes saveAndFlush write over the existing row instead of adding one.
        Limitation updateLimitation = Limitation
            .builder()
            .id(param.getId())
            .thorUserId(user.getId())
            .limitationType(param.getLimitationType())
            .limitationTimes(
                param.getLimitationTimes() == null ? limitation.get().getLimitationTimes() :
                    param.getLimitationTimes())
            .limitationRecords(
                param.getLimitationRecords() == null ? limitation.get().getLimitationRecords() :
                    param.getLimitationRecords())
            .build();
        limitationRepository.saveAndFlush(updateLimitation);
        return Result.success();
    }
}
